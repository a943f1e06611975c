/*
 * Drives MainActivity under Robolectric against the test server held in the server field. Each
 * test starts the activity, makes server-side changes through the same API client the app uses,
 * clicks views, and waits for the UI to react. acceptRide chains an offer, a Yes click and a wait,
 * so later steps start from a ride in progress. assertAvailable checks the buttons shown when no
 * ride is running, the state that every ride-ending path has to return to. Private MainActivity
 * fields are read by name through ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.garlerix.driver.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.service.DistanceCounterService;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.DriveJSON;
import com.garlerix.shared.util.AuthTokenUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Availability and one ride from offer to its end, against the stand-in server. */
public class RideTest extends AppTest {

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    /**
     * Casts to TextView, so passing any other kind of view fails with a ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Resolves the resource to text and waits on the String overload, so toasts are matched by
     * their text in the configured locale.
     */
    private static void waitForToast(int resId) {
        waitForToast(context().getString(resId));
    }

    /**
     * Returns the id from offer so callers can query or change the same drive through API.drive().
     * It returns only after the arrival button turns visible, which these tests treat as the
     * accepted state.
     */
    private String acceptRide(MainActivity main) {
        String id = offer(main);
        main.findViewById(R.id.yes_text_button).performClick();
        waitFor("the ride to the rider", () -> visibility(main, R.id.arrived_btn) == View.VISIBLE);
        return id;
    }

    /**
     * INVISIBLE, not GONE, is expected, so hiding these buttons with GONE would fail here.
     */
    private static void assertAvailable(MainActivity main) {
        assertEquals(View.INVISIBLE, visibility(main, R.id.arrived_btn));
        assertEquals(View.INVISIBLE, visibility(main, R.id.cancel_ride_btn));
        assertEquals(View.VISIBLE, visibility(main, R.id.action_profile_btn));
    }

    @Test
    public void availabilityToggleSetsTheStatusAndTrackingAndReportsARefusal() {
        MainActivity main = startMain();
        // Read before any toggling, so the very same connection object can be looked up in the
        // shadow application's bound and unbound lists.
        ServiceConnection tracking = ReflectionHelpers.getField(main, "connectionToUpdateDriverLocationService");
        ShadowApplication app = shadowOf((Application) context());
        // Logs in through the API so that the getById(1L) reads below are authorised; RestApiTest
        // shows that without a token they answer Unauthorized.
        AuthTokenUtil.setAuthToken(API.user().login("driver@example.com", "driver123").getAccessToken());
        main.findViewById(R.id.action_profile_btn).performClick();
        // The first toggle turns availability off: the server stores 0 and the tracking connection
        // is unbound.
        main.findViewById(R.id.switch_availability_btn).performClick();
        waitForToast(R.string.location_tracking_stopped);
        assertEquals(Integer.valueOf(0), API.user().getById(1L).getAvailability());
        assertTrue(app.getUnboundServiceConnections().contains(tracking));
        assertFalse(app.getBoundServiceConnections().contains(tracking));

        // Toggling again stores 1 and binds the same connection object again.
        main.findViewById(R.id.switch_availability_btn).performClick();
        waitForToast(R.string.location_tracking_started);
        assertEquals(Integer.valueOf(1), API.user().getById(1L).getAvailability());
        assertTrue(app.getBoundServiceConnections().contains(tracking));

        // With the server stopped the request fails, and the failure shows as the
        // driver_finish_problem toast.
        server.stop();
        main.findViewById(R.id.switch_availability_btn).performClick();
        waitForToast(R.string.driver_finish_problem);
    }

    @Test
    public void anOfferShowsItsAddressesAndHidesAfter12sOrOnNo() {
        MainActivity main = startMain();
        offer(main);
        assertEquals("Pickup street 1", text(main.findViewById(R.id.from_address)));
        assertEquals("Target square 2", text(main.findViewById(R.id.to_address)));
        // The app acknowledges the offer by posting to /drive/received-invite; the test waits for
        // that request before advancing the clock.
        waitFor("the receipt", () -> server.requests().contains("POST /drive/received-invite"));
        // 12000 ms reaches the 12 s offer limit, and the extra 1000 ms leaves slack for the hide
        // to run before the check.
        idleFor(12000);
        idleFor(1000);
        assertEquals(View.INVISIBLE, visibility(main, R.id.new_drive_container));

        offer(main);
        // A No click hides the offer without waiting for the limit; 1 s of idling lets the hide
        // complete.
        main.findViewById(R.id.no_text_button).performClick();
        idleFor(1000);
        assertEquals(View.INVISIBLE, visibility(main, R.id.new_drive_container));
    }

    @Test
    public void anOfferAfterOneWithoutDestinationShowsItsDestination() {
        MainActivity main = startMain();
        // An empty destination hides the destination row with GONE. The next offer must make it
        // VISIBLE again, so the row's state has to be set for each offer rather than carried over.
        offer(main, "");
        assertEquals(View.GONE, visibility(main, R.id.ride_to_layout));
        main.findViewById(R.id.no_text_button).performClick();
        offer(main);
        assertEquals(View.VISIBLE, visibility(main, R.id.ride_to_layout));
    }

    @Test
    public void anAcceptedRideGoesToThePickupAndSlideFinishesItAtTheServersPrice() {
        MainActivity main = startMain();
        String id = acceptRide(main);
        assertEquals("Client: Rita Rider", text(main.findViewById(R.id.txtName)));
        assertEquals(View.VISIBLE, visibility(main, R.id.cancel_ride_btn));
        // The route arrives asynchronously, so the test waits for the private polyLine field to be
        // set before reading its points.
        waitFor("the route to the pickup", () -> ReflectionHelpers.getField(main, "polyLine") != null);
        List<LatLng> route = ((Polyline) ReflectionHelpers.getField(main, "polyLine")).getPoints();
        // The first point's latitude and the last point's longitude are compared to fixed values
        // within 1e-5, and the next check confirms that a directions request was made.
        assertEquals(44.801, route.get(0).latitude, 1e-5);
        assertEquals(20.46, route.get(route.size() - 1).longitude, 1e-5);
        assertTrue(server.requests().contains("GET /maps/api/directions/json"));

        main.findViewById(R.id.arrived_btn).performClick();
        waitFor("the picked-up button", () -> visibility(main, R.id.client_picked_up_btn) == View.VISIBLE);
        // Runs before the picked-up click, which is the step that binds DistanceCounterService.
        bindable(DistanceCounterService.class);
        main.findViewById(R.id.client_picked_up_btn).performClick();
        waitFor("the slide button", () -> visibility(main, R.id.unlockButton) == View.VISIBLE);

        slideToFinish(main);
        // The price dialog is recognised by its price_value view, because another dialog may be
        // the latest one before it appears.
        waitFor("the price dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.price_value) != null);
        Dialog price = ShadowDialog.getLatestDialog();
        DriveJSON drive = API.drive().checkDrive(id);
        assertTrue(drive.getFinished());
        // The server's price string is parsed and truncated to an int, so "170.0" must show as
        // "170". The displayed price is therefore the server's, not one computed by the app.
        assertEquals(String.valueOf((int) Double.parseDouble(drive.getPrice())), text(price.findViewById(R.id.price_value)));
        assertEquals("BDT", text(price.findViewById(R.id.currency)));
        assertEquals("cash", text(price.findViewById(R.id.txtMethod)));
        assertAvailable(main);
        assertEquals(View.INVISIBLE, visibility(main, R.id.unlockButton));
    }

    @Test
    public void anAcceptTheServerRefusesSaysAlreadyAcceptedAndStaysAvailable() {
        MainActivity main = startMain();
        String id = offer(main);
        // Accepting the drive first for driver 3 makes the app's own accept a refusal. That
        // refusal must surface as the ride_already_accepted alert and leave the driver available.
        API.drive().accept(id, "3");
        main.findViewById(R.id.yes_text_button).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context().getString(R.string.ride_already_accepted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertAvailable(main);
    }

    @Test
    public void anArrivalTheServerRefusesCanBeTriedAgain() {
        MainActivity main = startMain();
        String id = acceptRide(main);
        // Cancelling on the server first makes the arrival request fail.
        API.drive().driverCancel(id, 1);
        main.findViewById(R.id.arrived_btn).performClick();
        waitForToast(R.string.driver_finish_problem);
        // After the failure the button is clickable again, the progress bar is hidden and
        // isProcessing is false, so a second tap can retry.
        assertTrue(main.findViewById(R.id.arrived_btn).isClickable());
        assertEquals(View.INVISIBLE, visibility(main, R.id.progressBar));
        assertFalse(main.isProcessing());
    }

    @Test
    public void driverCancelSendsTheChosenReason() {
        MainActivity main = startMain();
        String id = acceptRide(main);
        main.findViewById(R.id.cancel_ride_btn).performClick();
        // Confirms the cancel question. The reasons list appears only after the main looper runs,
        // hence the idle() before looking it up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MaterialDialog reasons = (MaterialDialog) ShadowDialog.getLatestDialog();
        // List positions start at 0 while the stored reason codes start at 1, so clicking position
        // 1 must record reason 2.
        shadowOf(reasons.getListView()).performItemClick(1);
        waitFor("the ride to end", () -> visibility(main, R.id.arrived_btn) == View.INVISIBLE);
        DriveJSON drive = API.drive().checkDrive(id);
        assertTrue(drive.getCanceled());
        assertEquals(Integer.valueOf(2), drive.getCancelReason());
        assertAvailable(main);
    }

    @Test
    public void riderCancelBeforePickupEndsTheRide() {
        MainActivity main = startMain();
        String id = acceptRide(main);
        // json1.txt in the app's files directory holds the accepted ride. Its removal after the
        // rider's cancel shows that the saved ride is cleared, not only the UI.
        File ride = new File(main.getFilesDir(), "json1.txt");
        assertTrue(ride.exists());
        // The cancel comes from the rider's side through the API, so the app has to learn of it by
        // itself and show the alert with this exact title.
        API.drive().userCancel(id);
        waitFor("the cancel dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("User canceled ride!", shadowOf(dialog).getTitle().toString());
        assertAvailable(main);
        assertFalse(ride.exists());
    }
}
