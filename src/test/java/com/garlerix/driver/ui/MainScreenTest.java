/*
 * Opens the main screen and checks what it does on open. The car marker and camera follow GPS
 * fixes, the driver goes online on the server, and a warning dialog appears for low credit, no GPS
 * or no network. The dialog test reopens the main screen with the same launch Intent after each
 * change to the device state, and reads the newest dialog's title each time.
 */
package com.garlerix.driver.ui;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.util.AuthTokenUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the ride, each test from the app's start against the stand-in server. */
public class MainScreenTest extends AppTest {

    /**
     * Reads the newest dialog as a MaterialDialog, so it must follow an open that showed one.
     */
    private static String dialogTitle() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void openSetsTheDriverOnlineAndFollowsGpsFixes() {
        MainActivity main = startMain();
        // The first fix is sent to the server and places both the car marker and the camera at its
        // position.
        fix(44.801, 20.461);
        waitFor("the first fix to be sent", () -> server.requests().contains("PUT /user/1/update-location"));
        Marker car = ReflectionHelpers.getField(main, "carMarker");
        assertEquals(new LatLng(44.801, 20.461), car.getPosition());
        assertEquals(new LatLng(44.801, 20.461), map(main).getCameraPosition().target);
        // After a second fix and 600 ms of idle time, the marker must sit at the new point within
        // 1e-9 degrees; the camera is not checked again.
        fix(44.802, 20.462);
        idleFor(600);
        assertEquals(44.802, car.getPosition().latitude, 1e-9);
        assertEquals(20.462, car.getPosition().longitude, 1e-9);
        // The test logs in through the API to get its own token for the check; the driver's
        // availability then has to reach 1, meaning online.
        AuthTokenUtil.setAuthToken(API.user().login("driver@example.com", "driver123").getAccessToken());
        waitFor("the driver to go online", () -> Integer.valueOf(1).equals(API.user().getById(1L).getAvailability()));
    }

    @Test
    public void lowCreditNoNetworkAndNoGpsDialogsShowWhenTheyApply() {
        storeLogin("driver@example.com", "driver123");
        android.content.Intent intent = launch();
        waitFor("the user to load", () -> UserUtil.getUser() != null);
        // The credit is lowered after the user loads but before the main screen opens, so the
        // check on open sees 150 and shows the low-credit dialog.
        UserUtil.getUser().setCreditValue(150);
        openMain(intent);
        assertEquals("Not enough credit", dialogTitle());

        // Each later state change keeps the earlier ones, so the assertions check which dialog is
        // the newest shown, not that it is the only one. Turning off the GPS provider and turning
        // off location as a whole both lead to the GPS settings question.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMain(intent);
        assertEquals(context().getString(R.string.gps_settings_question), dialogTitle());
        gps().setLocationEnabled(false);
        openMain(intent);
        assertEquals(context().getString(R.string.gps_settings_question), dialogTitle());

        // With no active network the no-network dialog is the newest, even though the low credit
        // and the GPS being off still apply.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openMain(intent);
        assertEquals(context().getString(R.string.dialog_no_network_title), dialogTitle());
    }
}
