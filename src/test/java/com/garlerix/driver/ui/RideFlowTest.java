/*
 * Plays rides on the main screen from an accepted offer onward. Covers a second offer taken during
 * a ride and promoted at the finish, rider cancels, a new destination, the camera switch, a
 * restart and logout, and Pusher reconnects. `pickedUp` and `promoted` build the shared starting
 * states. Tests read private fields of `MainActivity` through reflection, along with the server's
 * request log and the ride state that `API` reports. Waits of 12 s let an offer's window pass
 * before the ride continues.
 */
package com.garlerix.driver.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garlerix.driver.AppTest;
import com.garlerix.driver.R;
import com.garlerix.driver.service.DistanceCounterService;
import com.garlerix.shared.api.API;
import com.garlerix.shared.util.AuthTokenUtil;
import com.garlerix.shared.util.SharedPrefsUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A ride under way, from the app's start against the stand-in server. */
public class RideFlowTest extends AppTest {

    /**
     * The only address the geocoder shadow returns, so the autocomplete's first suggestion can be
     * compared with it.
     */
    private static final String PLACE = "Knez Mihailova 5, Belgrade";

    /** Geocoder answering every lookup with PLACE, for the places stand-in. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, PLACE);
            address.setLatitude(44.8176);
            address.setLongitude(20.4569);
            listener.onGeocode(Collections.singletonList(address));
        }
    }

    /**
     * The first drive's id, set by `pickedUp` and read by the tests that check that drive on the
     * server.
     */
    private String drive;

    /** From the app's start: an offer accepted, the rider reached and picked up, the route drawn. */
    private MainActivity pickedUp() {
        // Each step waits for the button the previous step reveals, because tapping before the
        // view is shown would miss the handler.
        MainActivity main = startMain();
        drive = offer(main);
        tap(main, R.id.yes_text_button);
        waitFor("the way to the rider", () -> visible(main, R.id.arrived_btn));
        // The 12 s idle lets the offer window pass before the arrival, so nothing from the
        // accepted offer is still pending.
        idleFor(12000);
        tap(main, R.id.arrived_btn);
        waitFor("the pickup button", () -> visible(main, R.id.client_picked_up_btn));
        // The service must be bindable before the pickup tap, because the ride starts distance
        // counting.
        bindable(DistanceCounterService.class);
        tap(main, R.id.client_picked_up_btn);
        waitFor("the slide button", () -> visible(main, R.id.unlockButton));
        // The camera moving near 44.805, 20.455 shows that the route to the destination was drawn
        // and framed.
        waitFor("the route to the destination", () -> near(map(main).getCameraPosition().target, 44.805, 20.455));
        return main;
    }

    /**
     * The tolerance of 1e-4 degrees is about 11 m of latitude, enough to cover the rounding of
     * camera targets.
     */
    private static boolean near(LatLng at, double lat, double lng) {
        return Math.abs(at.latitude - lat) < 1e-4 && Math.abs(at.longitude - lng) < 1e-4;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts the directions requests so far; a later rise shows that a route was fetched again.
     */
    private long directions() {
        return server.requests().stream().filter(r -> r.startsWith("GET /maps/api/directions")).count();
    }

    /** A second offer accepted during the ride, then ride 1 finished with the slide; returns the second drive. */
    private String promoted(MainActivity main) {
        // The second drive must be accepted by driver 1 and its rider saved to `client2.txt`
        // before the finish, otherwise there is nothing to promote.
        String second = offer(main);
        tap(main, R.id.yes_text_button);
        waitFor("the second drive to be accepted", () -> API.drive().checkDrive(second).getAccepted());
        assertEquals(Long.valueOf(1), API.drive().checkDrive(second).getDriverId());
        waitFor("the second rider to be kept", () -> main.getFileStreamPath("client2.txt").exists());
        // The slide comes after the offer window has passed, so the finish is not mixed with a
        // pending offer.
        idleFor(12000);
        slideToFinish(main);
        waitFor("the way to the second rider", () -> visible(main, R.id.arrived_btn));
        return second;
    }

    @Test
    public void aSecondOfferTakenDuringTheRideBecomesTheRideAfterTheFinish() {
        MainActivity main = pickedUp();
        String second = promoted(main);
        assertTrue(API.drive().checkDrive(drive).getFinished());
        // After the finish, the activity's `driveId` holds the second drive, and a reopened main
        // screen shows the second rider's name.
        assertEquals(second, ReflectionHelpers.getField(main, "driveId"));
        TextView name = openMain(main.getIntent()).findViewById(R.id.txtName);
        assertEquals(context().getString(R.string.client_name) + " Rita Rider", name.getText().toString());
    }

    @Test
    public void thePromotedRideGoesOnToPickupWhileANewOfferLapses() {
        MainActivity main = pickedUp();
        String second = promoted(main);
        // A third offer is left unanswered for 12 s so it lapses, while the promoted ride must
        // still go through arrival and pickup.
        offer(main);
        idleFor(12000);
        tap(main, R.id.arrived_btn);
        waitFor("the pickup button", () -> visible(main, R.id.client_picked_up_btn));
        tap(main, R.id.client_picked_up_btn);
        waitFor("the slide button", () -> visible(main, R.id.unlockButton));
        assertTrue(API.drive().checkDrive(second).getArrived());
    }

    @Test
    public void aSecondOfferAcceptedWithinTheFirstOffersWindowIsTheOneAccepted() {
        MainActivity main = startMain();
        // The second offer comes while the first one's window is still open; accepting it must
        // mark the second drive as accepted on the server.
        offer(main);
        tap(main, R.id.yes_text_button);
        waitFor("the way to the rider", () -> visible(main, R.id.arrived_btn));
        String second = offer(main);
        tap(main, R.id.yes_text_button);
        waitFor("the second drive to be accepted", () -> API.drive().checkDrive(second).getAccepted());
    }

    @Test
    public void aRiderCancelAfterPickupIsRefusedAndTheRideFinishes() {
        MainActivity main = pickedUp();
        // A rider cancel is refused once the rider is picked up, so the slide can still finish the
        // ride and show the price dialog.
        assertFalse(API.drive().userCancel(drive).getSuccess());
        slideToFinish(main);
        waitFor("the price dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.price_value) != null);
        assertTrue(API.drive().checkDrive(drive).getFinished());
    }

    @Test
    public void aRiderCancelDuringTheRideDropsOnlyTheQueuedRide() {
        MainActivity main = pickedUp();
        String second = offer(main);
        tap(main, R.id.yes_text_button);
        // Waiting for `client2.txt` makes sure the second ride is queued before the rider cancels
        // it.
        waitFor("the second rider to be kept", () -> main.getFileStreamPath("client2.txt").exists());
        API.drive().userCancel(second);
        waitFor("the cancel dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The cancel removes only the queued ride's saved data; the current ride keeps its slide
        // button and can still finish.
        assertEquals("Second client canceled ride!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(main.getFileStreamPath("jsonRide2.txt").exists());
        assertTrue(visible(main, R.id.unlockButton));
        idleFor(12000);
        slideToFinish(main);
        waitFor("the ride to finish", () -> API.drive().checkDrive(drive).getFinished());
        idle();
        // With the queued ride gone, the finish leaves no way to a next rider, so the arrived
        // button stays hidden.
        assertFalse(visible(main, R.id.arrived_btn));
    }

    /** Searches the new destination and picks PLACE; the confirm dialog is up. */
    private static void pickPlace(MainActivity main) {
        // Opens the destination search; the typed text triggers a geocoder lookup whose single
        // result becomes the adapter's only suggestion.
        tap(main, R.id.btnDestination);
        AutoCompleteTextView field = main.findViewById(R.id.txtAutoComplete);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("Knez Mihailova");
        waitFor("the suggestions", () -> field.getAdapter().getCount() > 0);
        assertEquals(PLACE, field.getAdapter().getItem(0).toString());
        // The listener is called with null views and position 0, so it must pick the item by
        // position alone.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        assertEquals(context().getString(R.string.update_destination_title), dialog().getTitleView().getText().toString());
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void aNewDestinationChosenDuringTheRideIsSentAndTheRouteRedrawn() {
        MainActivity main = pickedUp();
        // The directions count is taken before the change so that a redraw for the new destination
        // shows as a rise.
        long routes = directions();
        pickPlace(main);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming sends PLACE to the server as the ride's destination and triggers a fresh
        // directions request.
        waitFor("the new destination on the server", () -> PLACE.equals(API.drive().checkDrive(drive).getDestination()));
        assertTrue(server.requests().contains("PUT /drive/" + drive + "/update-destination"));
        waitFor("the route to be redrawn", () -> directions() > routes);
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void aNewDestinationAnsweredNoLeavesTheRouteToTheServersDestination() {
        MainActivity main = pickedUp();
        pickPlace(main);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        // The polyline is kept so that a redraw shows as a new object; an offer is left to lapse
        // to prompt that redraw.
        Object line = ReflectionHelpers.getField(main, "polyLine");
        offer(main);
        idleFor(12000);
        waitFor("the route to be redrawn", () -> ReflectionHelpers.getField(main, "polyLine") != line);
        List<LatLng> route = ((Polyline) ReflectionHelpers.getField(main, "polyLine")).getPoints();
        // The route's last point is near 44.81, 20.45, the destination the server still holds, not
        // PLACE at 44.8176, 20.4569.
        assertTrue(near(route.get(route.size() - 1), 44.81, 20.45));
    }

    @Test
    public void theRouteButtonSwitchesBetweenDriveAndRouteCamera() {
        MainActivity main = pickedUp();
        // The fix gives the car a known position, so the route camera can be checked against it.
        fix(44.803, 20.458);
        View button = main.findViewById(R.id.action_route_btn);
        tap(main, R.id.action_route_btn);
        // The first tap shows the route icon and centres on the car's fix; the second tap shows
        // the car icon and frames the route again near 44.805, 20.455.
        assertEquals(R.drawable.ic_route, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(new LatLng(44.803, 20.458), map(main).getCameraPosition().target);
        tap(main, R.id.action_route_btn);
        assertEquals(R.drawable.ic_car_button, shadowOf(button.getBackground()).getCreatedFromResId());
        assertTrue(near(map(main).getCameraPosition().target, 44.805, 20.455));
    }

    @Test
    public void aRestartDuringTheRideOffersToContinueIt() {
        MainActivity main = pickedUp();
        // The Pusher client, the counter handler and the service connection are captured before
        // destruction, so their teardown can be checked afterwards.
        Pusher pusher = ReflectionHelpers.getField(main, "mPusher");
        Handler counter = ReflectionHelpers.getField(main, "distanceCounterHandler");
        // Destroying the activity must unbind the distance service, remove the counter runnable
        // and disconnect Pusher.
        mainController.pause().stop().destroy();
        assertTrue(shadowOf((Application) context()).getUnboundServiceConnections()
                .contains(ReflectionHelpers.getField(main, "connectionToDistanceCounterService")));
        assertFalse(counter.hasCallbacks(ReflectionHelpers.getField(main, "distanceCounterRunnable")));
        waitFor("the realtime connection to close", () -> pusher.getConnection().getState() == ConnectionState.DISCONNECTED);
        MainActivity again = openMain(main.getIntent());
        // The reopened screen fetches the drive by id and offers to continue instead of showing
        // the slide button directly.
        waitFor("the continue button", () -> visible(again, R.id.continue_btn));
        assertTrue(server.requests().contains("GET /get-drive/" + drive));
        assertFalse(visible(again, R.id.unlockButton));
        // The continue tap binds the distance service again, so it must be bindable before the
        // tap.
        bindable(DistanceCounterService.class);
        tap(again, R.id.continue_btn);
        assertTrue(visible(again, R.id.unlockButton));
        // During a ride, back does not leave the screen and only shows the reminder toast.
        again.onBackPressed();
        assertEquals(context().getString(R.string.back_driving_client), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With `old` null this accepts any connected client; a null `mPusher` gives false, because
     * `now != old` fails before the connection is read.
     */
    private static boolean connectedOtherThan(MainActivity main, Pusher old) {
        Pusher now = ReflectionHelpers.getField(main, "mPusher");
        return now != old && now.getConnection().getState() == ConnectionState.CONNECTED;
    }

    @Test
    public void backHintsOrClosesHistoryAndLogoutSignsTheDriverOut() {
        MainActivity main = startMain();
        // The driver must be online and Pusher connected before back and logout are tested, so
        // their effects can be told apart from start-up.
        waitFor("the driver to go online", () -> server.requests().contains("PUT /user/1/update-status"));
        waitFor("the first Pusher connection", () -> connectedOtherThan(main, null));
        Pusher first = ReflectionHelpers.getField(main, "mPusher");
        // On the main screen, back only shows a hint toast; with history open, back removes the
        // history fragment.
        main.onBackPressed();
        assertEquals(context().getString(R.string.on_back_pressed), ShadowToast.getTextOfLatestToast());
        tap(main, R.id.action_profile_btn);
        tap(main, R.id.historyButton);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("HistoryFragment"));
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("HistoryFragment"));

        // Confirming logout starts the login screen, removes the stored token and user id, and
        // disconnects Pusher.
        tap(main, R.id.logout_btn);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharedPrefsUtil.read(main).contains("authToken"));
        assertFalse(SharedPrefsUtil.read(main).contains("USER_ID"));
        waitFor("Pusher to disconnect", () -> first.getConnection().getState() == ConnectionState.DISCONNECTED);
        // One real second passes with the connection count unchanged and `mPusher` null, which
        // shows that nothing reconnects after logout.
        int connections = server.pusherConnections();
        long later = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > later);
        assertNull(ReflectionHelpers.getField(main, "mPusher"));
        assertEquals(connections, server.pusherConnections());
        // The test logs in through the API only to read the driver's availability, which must now
        // be 0, offline.
        AuthTokenUtil.setAuthToken(API.user().login("driver@example.com", "driver123").getAccessToken());
        assertEquals(Integer.valueOf(0), API.user().getById(1L).getAvailability());
    }

    @Test
    public void aLostConnectionWarnsAndItsReturnReconnectsPusher() {
        MainActivity main = startMain();
        waitFor("the first Pusher connection", () -> connectedOtherThan(main, null));
        Pusher first = ReflectionHelpers.getField(main, "mPusher");
        int connections = server.pusherConnections();
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network and broadcasting the change makes the screen show the internet
        // error dialog.
        shadowOf(manager).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(context().getString(R.string.internet_error), dialog().getContentView().getText().toString());
        // Restoring a connected Wi-Fi network and broadcasting again must open a new Pusher
        // connection and close the client it replaces.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("Pusher to reconnect", () -> server.pusherConnections() > connections);
        waitFor("the replaced client to close", () -> first.getConnection().getState() == ConnectionState.DISCONNECTED);
    }
}
