/*
 * Drives fixes through the location service and reads the results from the server's request log
 * and the app's preferences. The first test checks when the driver's position is sent, using
 * movements just under and just over ten metres. The second test plays a ride to its start, feeds
 * three fixes and compares the saved distance with `Location.distanceBetween`. It then checks the
 * price charged at the finish against the tariff.
 */
package com.garlerix.driver.service;

import android.location.Location;

import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.MainActivity;
import com.garlerix.shared.api.API;
import com.garlerix.shared.util.SharedPrefsUtil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The driver's position reaches the server, and a ride's GPS distance is charged. */
public class LocationTest extends AppTest {

    private int locationUpdates() {
        // Counts log entries that equal this exact method-and-path string, so every location send
        // adds one.
        return Collections.frequency(server.requests(), "PUT /user/1/update-location");
    }

    /** A fix 5 s after the last, as often as the location service takes them. */
    private static void move(double lat, double lng) {
        idleFor(2000);
        fix(lat, lng);
    }

    /**
     * `distanceBetween` writes the distance in metres into `result[0]`, the same measure the saved
     * ride distance is compared with.
     */
    private static float metres(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }

    @Test
    public void positionIsSentFirstThenAfterEachTenMetresFromTheLastSentPoint() {
        MainActivity main = startMain();
        // The first fix has no earlier sent point to compare with, so it is sent at once.
        fix(44.80000, 20.46000);
        // One send from the service and one from the main screen placing its car marker.
        waitFor("the first fix to be sent", () -> locationUpdates() == 2);

        // The running location service is read from the activity so the test can check which fix
        // it last took and can destroy it at the end.
        final Object service = ReflectionHelpers.getField(main, "updateDriverLocationService");
        move(44.80006, 20.46000); // 6.7 m from the sent point
        // Waiting until the service's latitude equals the first move proves that the 6.7 m fix was
        // processed, so the count of 3 below also shows that this fix sent nothing.
        waitFor("the service to take the fix", () -> Double.valueOf(44.80006).equals(ReflectionHelpers.getField(service, "currentLatitude")));
        move(44.80012, 20.46000); // 6.7 m further, 13.3 m from the sent point
        // Of 44.80006 and 44.80012, only the second is 10 m or more from the sent point (13.3 m),
        // so it alone reaches the server.
        waitFor("the move to be sent", () -> API.user().getById(1L).getLat() == 44.80012);
        assertEquals(3, locationUpdates());

        // `onDestroy` must unregister exactly one GPS listener, so the listener count is taken
        // before and compared after.
        int listening = gps().getLocationUpdateListeners().size();
        ((UpdateDriverLocationService) service).onDestroy();
        assertEquals(listening - 1, gps().getLocationUpdateListeners().size());
    }

    @Test
    public void rideDistanceFromGpsFixesIsSavedAndChargedAtTheFinish() {
        final MainActivity main = startMain();
        String driveId = offer(main);
        tap(main, R.id.yes_text_button);
        waitFor("the accept", () -> visible(main, R.id.arrived_btn));
        tap(main, R.id.arrived_btn);
        waitFor("the arrival", () -> visible(main, R.id.client_picked_up_btn));
        // The service has to be bindable before the picked-up tap, because that tap starts the
        // distance counting.
        bindable(DistanceCounterService.class);
        tap(main, R.id.client_picked_up_btn);
        waitFor("the ride to start", () -> visible(main, R.id.unlockButton));

        // The three fixes cover two legs of about 111 m (north) and about 136 m (diagonal, at
        // 44.8° latitude), roughly 247 m in total.
        fix(44.80100, 20.46100);
        fix(44.80200, 20.46100);
        fix(44.80300, 20.46200);
        idleFor(3000);
        float driven = metres(44.801, 20.461, 44.802, 20.461) + metres(44.802, 20.461, 44.803, 20.462);
        // The default of -1 makes the assertion fail if no distance was saved at all.
        int saved = SharedPrefsUtil.read(main).getInt("RIDE_DISTANCE", -1);
        // The tolerance of 2 m allows for the saved value being a whole number of metres.
        assertEquals(driven, saved, 2);

        slideToFinish(main);
        waitFor("the finish", () -> server.requests().contains("PUT /drive/" + driveId + "/finished"));
        // Tariff: 50 + 30 per km (+ 5 per minute, none here).
        String price = String.valueOf(Math.round((50 + 30 * saved / 1000.0) * 100) / 100.0);
        // With about 247 m and no minutes, the price is about 50 + 30 × 0.247 = 57.41, rounded to
        // two decimals; `String.valueOf` gives a value like "57.41", or "110.0" for 2000 m.
        waitFor("the finished ride", () -> API.rides().getRides("1").length == 1);
        assertEquals(price, API.rides().getRides("1")[0].getPrice());
    }
}
