/*
 * Checks the REST client's contract. The stored auth token is attached to requests, and error
 * bodies come back in the error field of the parsed object instead of as exceptions.
 * RestAPIUtil.resolve swaps the app's fixed base URL for the test server's base and keeps the
 * path, including a doubled slash, and the query. A stopped server makes calls throw.
 */
package com.garlerix.shared.api;

import com.garlerix.driver.AppTest;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.AuthTokenUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The REST layer's rules, against the stand-in server. */
public class RestApiTest extends AppTest {

    @Test
    public void tokenIsSentAndErrorBodiesReachTheCaller() {
        assertEquals("Unauthorized", API.user().getById(1L).getError());
        assertEquals("Invalid email or password", API.user().login("driver@example.com", "wrong").getError());
        AuthTokenUtil.setAuthToken(API.user().login("driver@example.com", "driver123").getAccessToken());
        assertEquals("Dana", API.user().getById(1L).getFirstName());
        assertNull(API.user().getById(1L).getError());
    }

    @Test
    public void baseSettingKeepsPathAndQuery() {
        assertEquals(server.apiBase() + "//auth/forgot-password?a=1&b=2",
                RestAPIUtil.resolve("https://api.rideapp.example//auth/forgot-password?a=1&b=2"));
        // With the rideapp.api property cleared, resolve returns URLs unchanged, so that property
        // is what redirects requests.
        System.clearProperty("rideapp.api");
        assertEquals("https://api.rideapp.example/user/1", RestAPIUtil.resolve("https://api.rideapp.example/user/1"));
    }

    @Test
    public void transportFailureThrows() {
        server.stop();
        assertThrows(Exception.class, () -> API.user().login("driver@example.com", "driver123"));
    }
}
