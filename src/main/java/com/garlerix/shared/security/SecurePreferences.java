package com.garlerix.shared.security;

import android.content.Context;

/**
 * Process-wide instance, created by the Application at start. Nothing is stored in it yet.
 */
public class SecurePreferences {

    private static SecurePreferences instance;

    private SecurePreferences() {
    }

    public static synchronized SecurePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SecurePreferences();
        }
        return instance;
    }
}
