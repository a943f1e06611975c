package com.garlerix.driver;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.garlerix.driver.service.UpdateDriverLocationService;
import com.garlerix.driver.ui.LoadingActivity;
import com.garlerix.driver.ui.MainActivity;
import com.garlerix.driver.ui.enums.SlideButton;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.util.AuthTokenUtil;
import com.garlerix.shared.util.SharedPrefsUtil;
import com.garlerix.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.pusher.client.Pusher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stand-in server for each test, the app's settings pointed at it,
 * and the steps that take the app from its launcher to a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty("rideapp.api", server.apiBase());
        System.setProperty("rideapp.pusher", server.pusherHost());
        AuthTokenUtil.setAuthToken(null);
        UserUtil.init(null);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    protected static org.robolectric.shadows.ShadowLocationManager gps() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Hands a GPS fix to every listener, as the device would, 3 s after the last one. */
    protected static void fix(double lat, double lng) {
        idleFor(3000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis() + android.os.SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run, for timers and animations. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the latest toast shows the text. */
    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the launcher screen and lets its splash run out; returns the intent it started. */
    protected static Intent launch() {
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
        final org.robolectric.shadows.ShadowActivity shadow = shadowOf(splash.get());
        idleFor(2000);
        waitFor("the splash to open a screen", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Logs the driver in as LoginFragment does: token and user id stored. */
    protected static void storeLogin(String email, String password) {
        UserJSON login = API.user().login(email, password);
        SharedPrefsUtil.write(context()).putString("authToken", login.getAccessToken()).commit();
        SharedPrefsUtil.write(context()).putLong("USER_ID", login.getId()).commit();
        AuthTokenUtil.setAuthToken(null);
    }

    /** Stands in for Android's BIND_AUTO_CREATE: creates the service and hands bindService its binder. */
    protected static <S extends Service> S bindable(Class<S> type) {
        S service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(context(), type);
        shadowOf((Application) context()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context(), type), service.onBind(intent));
        return service;
    }

    /** From the launcher with a stored login to the main screen, with the driver loaded. */
    protected MainActivity startMain() {
        storeLogin("driver@example.com", "driver123");
        Intent intent = launch();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        waitFor("the user to load", () -> UserUtil.getUser() != null);
        return openMain(intent);
    }

    /** The last main screen opened, to end it as Android would. */
    protected ActivityController<MainActivity> mainController;

    protected MainActivity openMain(Intent intent) {
        bindable(UpdateDriverLocationService.class);
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainController.get();
        idle();
        return main;
    }

    /** Rider 2 logs in (the app's token is global; any valid one is accepted) and asks for a ride. */
    protected static SuccessJSON askForRide() {
        return askForRide("Target square 2");
    }

    protected static SuccessJSON askForRide(String destination) {
        AuthTokenUtil.setAuthToken(API.user().login("rider@example.com", "rider123").getAccessToken());
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        String[] fields = {"user_id", "2", "lat", "44.80", "lng", "20.46", "location", "Pickup street 1",
                "destination", destination, "destinationLat", "44.81", "destinationLng", "20.45",
                "car_type", "1", "charged_from", "cash"};
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return API.drive().create(form);
    }

    /**
     * Once the driver has a fix, is online and listens on its channel, the rider asks for a ride;
     * returns the drive's id when the offer panel and its 12 s window are up.
     */
    protected String offer(MainActivity main) {
        return offer(main, "Target square 2");
    }

    protected String offer(MainActivity main, String destination) {
        Object window = ReflectionHelpers.getField(main, "offerTimer");
        fix(44.801, 20.461);
        waitFor("the driver's channel", () -> {
            Pusher pusher = ReflectionHelpers.getField(main, "mPusher");
            return pusher != null && pusher.getChannel("driver_1") != null && pusher.getChannel("driver_1").isSubscribed();
        });
        waitFor("the driver to go online", () -> server.requests().contains("PUT /user/1/update-status"));
        String id = String.valueOf(askForRide(destination).getDriveId());
        waitFor("the offer panel and its 12 s window", () -> visible(main, R.id.new_drive_container)
                && ReflectionHelpers.getField(main, "offerTimer") != window);
        return id;
    }

    protected static void slideToFinish(MainActivity main) {
        SlideButton slide = main.findViewById(R.id.unlockButton);
        slide.setProgress(100);
        slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slide.getWidth(), 0, 0));
        idle();
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static GoogleMap map(MainActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }
}
