/*
 * Exercises rider-side API calls end to end. Each test logs in through loginAs, which stores the
 * returned token for every later call, then reads results back from the server.
 * driverOnlineRiderIn makes the status and location updates under the driver's token before
 * switching to the rider, so the order of its calls matters. The Pusher test subscribes to driver
 * 1's channel and collects events in a queue, so offers and cancels sent to the driver can be
 * checked in order.
 */
package com.garlerix.shared.api;

import com.garlerix.driver.AppTest;
import com.garlerix.shared.api.json.CarLocationJSON;
import com.garlerix.shared.api.json.ImageJSON;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.api.json.UserRidesJSON;
import com.garlerix.shared.api.json.enums.ImageType;
import com.garlerix.shared.util.AuthTokenUtil;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shared API calls a rider makes, against the stand-in server. */
public class RiderApiTest extends AppTest {

    private static void loginAs(String email, String password) {
        AuthTokenUtil.setAuthToken(API.user().login(email, password).getAccessToken());
    }

    /** Driver 1 online at its seeded place; the rider logged in. */
    private static void driverOnlineRiderIn() {
        loginAs("driver@example.com", "driver123");
        API.user().updateStatusById(1L, "1");
        API.user().updateLocationById(1L, "44.80", "20.46");
        loginAs("rider@example.com", "rider123");
    }

    @Test
    public void carsNearAPointAreTheAvailableOnesWithinTheRadius() {
        driverOnlineRiderIn();
        // With a radius of "10" around this point, only driver 1 is found; a radius of "100" also
        // takes in a second car.
        CarLocationJSON[] cars = API.cars().getByLocation("44.81", "20.47", "10", "1");
        assertEquals(1, cars.length);
        assertEquals(Long.valueOf(1), cars[0].getUserId());
        assertEquals(2, API.cars().getByLocation("44.81", "20.47", "100", "1").length);
    }

    @Test
    public void promoCheckGivesTheValueOfAKnownCodeOnly() {
        loginAs("rider@example.com", "rider123");
        // An unknown code still returns an object whose value is null, so callers must check the
        // value rather than the object.
        assertEquals("10", API.promo().check("WELCOME10").getValue());
        assertNull(API.promo().check("NOPE").getValue());
    }

    @Test
    public void driveRequestsAndCancelsReachTheNearestDriver() throws Exception {
        // The blocking queue hands events from Pusher's callback thread to the test thread, which
        // polls with a 5 s limit.
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // pusherHost gives host:port, split here into host[0] and host[1] as the port. Encryption
        // is off so a plain websocket connection is used.
        String[] host = server.pusherHost().split(":");
        Pusher pusher = new Pusher("key", new PusherOptions().setEncrypted(false).setHost(host[0])
                .setWsPort(Integer.parseInt(host[1])));
        Channel channel = pusher.subscribe("driver_1");
        channel.bind("drive-request", (c, event, data) -> events.add(event + " " + data));
        channel.bind("drive-canceled", (c, event, data) -> events.add(event + " " + data));
        pusher.connect();
        // The test waits for the subscription before asking for a ride, so that no event is sent
        // before the channel listens.
        waitFor("the subscription", channel::isSubscribed);
        driverOnlineRiderIn();

        SuccessJSON created = askForRide();
        assertTrue(created.getSuccess());
        String offer = events.poll(5, TimeUnit.SECONDS);
        assertTrue(offer, offer.startsWith("drive-request") && offer.contains("Pickup street 1"));
        // The rider cancels by drive id, and the driver channel then receives drive-canceled.
        API.drive().userCancel(String.valueOf(created.getDriveId()));
        assertTrue(events.poll(5, TimeUnit.SECONDS).startsWith("drive-canceled"));

        askForRide();
        // The second request's drive-request event is taken off the queue so that the next poll
        // sees the cancel.
        events.poll(5, TimeUnit.SECONDS);
        // This cancel goes by the rider's id "2" instead of a drive id, and it still reaches the
        // driver.
        API.drive().userRequestDriveCancel("2");
        assertTrue(events.poll(5, TimeUnit.SECONDS).startsWith("drive-canceled"));
        pusher.disconnect();
    }

    @Test
    public void riderHistoryHasTheFinishedDriveWithDriverAndPrice() {
        driverOnlineRiderIn();
        String id = String.valueOf(askForRide().getDriveId());
        // The drive is taken through accept, arrived and started before finished, the same order
        // the app's buttons follow.
        assertTrue(API.drive().accept(id, "1").getSuccess());
        API.drive().arrived(id);
        API.drive().started(id);
        // For the arguments 12, 2000, 44.83 and 20.49, the server's price comes back in the
        // rider's history as the string "170.0".
        assertTrue(API.drive().finished(id, 12, 2000, 44.83, 20.49).getSuccess());
        UserRidesJSON[] rides = API.userrides().getUserRides("2");
        assertEquals(1, rides.length);
        assertEquals("Dana", rides[0].getDriverFirstName());
        assertEquals("170.0", rides[0].getPrice());
    }

    @Test
    public void ratingBecomesTheAverageOfTheRates() {
        loginAs("rider@example.com", "rider123");
        // Two rates, 5 and 2, give (5 + 2) / 2 = 3.5, so the stored rating is the average and not
        // the last rate.
        API.user().rateDriverById(1L, "5", "fine");
        API.user().rateDriverById(1L, "2", "late");
        assertEquals(3.5, API.user().getById(1L).getRating(), 0.001);
    }

    @Test
    @Config(qualifiers = "bn-rBD")
    public void chargeDestinationAndUserLocationAreStored() {
        loginAs("rider@example.com", "rider123");
        assertTrue(API.user().updateCharge(2L, "wallet").getSuccess());
        assertTrue(API.user().userLocation(2L, "44.7", "20.3").getSuccess());
        UserJSON rider = API.user().getById(2L);
        assertEquals("wallet", rider.getChargeFrom());
        assertEquals(44.7, rider.getLat(), 0.0001);
        assertEquals(20.3, rider.getLng(), 0.0001);
    }

    @Test
    public void uploadedImageIsStoredUnderTheAnsweredUrl() throws Exception {
        loginAs("rider@example.com", "rider123");
        File image = File.createTempFile("photo", ".png");
        // The bytes start like a PNG header but are not a full image, so only a byte-for-byte
        // match of the stored file is checked.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(image.toPath(), bytes);
        ImageJSON answer = API.user().uploadImageById(2L, ImageType.USER, image.getPath());
        assertNotNull(answer.getUrl());
        // Fetching the returned URL proves the file is served there, and the profile's image field
        // must hold the same URL.
        try (InputStream in = new URL(answer.getUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals(answer.getUrl(), API.user().getById(2L).getImage());
    }

    @Test
    public void payPalAndFacebookAreRefused() {
        loginAs("rider@example.com", "rider123");
        // Credit purchase and PayPal linking answer success false, and Facebook login gives no
        // token but an error.
        assertFalse(API.user().addCreditsById(2L, "100", "PAY-1").getSuccess());
        assertFalse(API.user().paypalConnect(2L, "code").getSuccess());
        UserJSON fb = API.user().fbLogin("code");
        assertNull(fb.getAccessToken());
        assertNotNull(fb.getError());
    }
}
