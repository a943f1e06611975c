package com.garlerix.shared.util;

/**
 * Keeps the access token of the logged-in user in memory. RestAPIUtil sends it with every request
 * while it is not null.
 */
public class AuthTokenUtil {

    private static volatile String authToken;

    private AuthTokenUtil() {
        //static
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }
}
