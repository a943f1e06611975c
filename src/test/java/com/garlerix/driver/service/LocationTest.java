package com.garlerix.driver.service;

import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.MainActivity;
import com.garlerix.driver.ui.enums.SlideButton;
import com.garlerix.shared.api.API;
import com.garlerix.shared.util.AuthTokenUtil;
import com.garlerix.shared.util.SharedPrefsUtil;
import com.pusher.client.Pusher;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 9: the driver's position reaches the server, and a ride's GPS distance is charged. */
public class LocationTest extends AppTest {

    private int locationUpdates() {
        return Collections.frequency(server.requests(), "PUT /user/1/update-location");
    }

    /** A fix 5 s after the last, as often as the location service takes them. */
    private static void move(double lat, double lng) {
        idleFor(2000);
        fix(lat, lng);
    }

    private static float metres(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }

    @Test
    public void positionIsSentFirstThenAfterEachTenMetresFromTheLastSentPoint() {
        MainActivity main = startMain();
        fix(44.80000, 20.46000);
        // One send from the service and one from the main screen placing its car marker.
        waitFor("the first fix to be sent", () -> locationUpdates() == 2);

        final Object service = ReflectionHelpers.getField(main, "updateDriverLocationService");
        move(44.80006, 20.46000); // 6.7 m from the sent point
        waitFor("the service to take the fix", () -> Double.valueOf(44.80006).equals(ReflectionHelpers.getField(service, "currentLatitude")));
        move(44.80012, 20.46000); // 6.7 m further, 13.3 m from the sent point
        waitFor("the move to be sent", () -> API.user().getById(1L).getLat() == 44.80012);
        assertEquals(3, locationUpdates());
    }

    @Test
    public void rideDistanceFromGpsFixesIsSavedAndChargedAtTheFinish() {
        final MainActivity main = startMain();
        fix(44.80000, 20.46000);
        waitFor("the driver's channel", () -> {
            Pusher pusher = ReflectionHelpers.getField(main, "mPusher");
            return pusher != null && pusher.getChannel("driver_1") != null && pusher.getChannel("driver_1").isSubscribed();
        });

        AuthTokenUtil.setAuthToken(API.user().login("rider@example.com", "rider123").getAccessToken());
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("lat", "44.801");
        form.add("lng", "20.461");
        form.add("location", "Pickup street 1");
        form.add("destination", "Target square 2");
        form.add("destinationLat", "44.81");
        form.add("destinationLng", "20.47");
        form.add("car_type", "1");
        String driveId = String.valueOf(API.drive().create(form).getDriveId());
        waitFor("the offer", () -> server.requests().contains("POST /drive/received-invite"));
        idle();
        main.findViewById(R.id.yes_text_button).performClick();
        waitFor("the accept", () -> main.findViewById(R.id.arrived_btn).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.arrived_btn).performClick();
        waitFor("the arrival", () -> main.findViewById(R.id.client_picked_up_btn).getVisibility() == View.VISIBLE);
        bindable(DistanceCounterService.class);
        main.findViewById(R.id.client_picked_up_btn).performClick();
        final SlideButton slide = (SlideButton) main.findViewById(R.id.unlockButton);
        waitFor("the ride to start", () -> slide.getVisibility() == View.VISIBLE);

        fix(44.80100, 20.46100);
        fix(44.80200, 20.46100);
        fix(44.80300, 20.46200);
        idleFor(3000);
        float driven = metres(44.801, 20.461, 44.802, 20.461) + metres(44.802, 20.461, 44.803, 20.462);
        int saved = SharedPrefsUtil.read(main).getInt("RIDE_DISTANCE", -1);
        assertEquals(driven, saved, 2);

        slide.setProgress(100);
        slide.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, slide.getWidth(), 0, 0));
        waitFor("the finish", () -> server.requests().contains("PUT /drive/" + driveId + "/finished"));
        // Tariff: 50 + 30 per km (+ 5 per minute, none here).
        String price = String.valueOf(Math.round((50 + 30 * saved / 1000.0) * 100) / 100.0);
        waitFor("the finished ride", () -> API.rides().getRides("1").length == 1);
        assertEquals(price, API.rides().getRides("1")[0].getPrice());
    }
}
