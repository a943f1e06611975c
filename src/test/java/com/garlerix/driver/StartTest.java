package com.garlerix.driver;

import android.content.Intent;

import com.garlerix.driver.ui.LoginActivity;
import com.garlerix.driver.ui.MainActivity;
import com.garlerix.driver.ui.util.UserUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Issue 6, job 1: the launcher opens login for a new user, the main screen for a stored login. */
public class StartTest extends AppTest {

    @Test
    public void newUserGetsTheLoginScreen() {
        Intent intent = launch();
        System.out.println("The app opened " + intent.getComponent().getShortClassName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void storedLoginLoadsTheDriverAndOpensTheMainScreen() {
        storeLogin("driver@example.com", "driver123");
        Intent intent = launch();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        waitFor("the driver to load", () -> UserUtil.getUser() != null);
        assertEquals("Dana", UserUtil.getUser().getFirstName());
    }
}
