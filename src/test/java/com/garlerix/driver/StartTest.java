/*
 * Checks which screen the app's launch leads to in three cases: nothing stored, a stored login
 * whose user lookup succeeds, and a lookup that is slow, refused or cannot reach the server. Each
 * case reads the component of the Intent that `launch()` or the splash activity started, and reads
 * the user that `UserUtil` holds afterwards.
 */
package com.garlerix.driver;

import android.content.Intent;

import com.garlerix.driver.ui.LoadingActivity;
import com.garlerix.driver.ui.LoginActivity;
import com.garlerix.driver.ui.MainActivity;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.util.SharedPrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens login for a new user, the main screen for a stored login. */
public class StartTest extends AppTest {

    @Test
    public void newUserGetsTheLoginScreen() {
        Intent intent = launch();
        // The print only goes to the test log; the assertion on the next line is what checks the
        // screen.
        System.out.println("The app opened " + intent.getComponent().getShortClassName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void storedLoginLoadsTheDriverAndOpensTheMainScreen() {
        // A login is stored before launch, so the launcher must fetch the driver before it routes,
        // and the last assertion reads the user that fetch loaded.
        storeLogin("driver@example.com", "driver123");
        Intent intent = launch();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Dana", UserUtil.getUser().getFirstName());
    }

    @Test
    public void theSplashWaitsForASlowLookupAndAFailedOneAsksToLogIn() {
        storeLogin("driver@example.com", "driver123");
        ShadowActivity splash;
        // Holding the monitor of the server's backend object stalls the user lookup, so the splash
        // cannot get an answer until this block ends.
        synchronized (ReflectionHelpers.getField(server, "backend")) {
            splash = shadowOf(Robolectric.buildActivity(LoadingActivity.class).setup().get());
            // Two seconds of idle time with no started activity shows that the splash waits for
            // the answer instead of moving on.
            idleFor(2000);
            assertNull(splash.peekNextStartedActivity());
        }
        // The lock is released here, so the lookup can complete; `waitFor` polls until the splash
        // has queued its next activity.
        waitFor("the lookup", () -> splash.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        assertEquals("Dana", UserUtil.getUser().getFirstName());

        // Clearing the user first means the later `assertNull` proves the refused token loaded no
        // user, rather than passing on the user left from the earlier lookup.
        UserUtil.init(null);
        SharedPrefsUtil.write(context()).putString("authToken", "expired").commit();
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        assertNull(UserUtil.getUser());
        // A good login is stored again but the server is stopped, so the lookup cannot reach it
        // and the launch must still end on login.
        storeLogin("driver@example.com", "driver123");
        server.stop();
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }
}
