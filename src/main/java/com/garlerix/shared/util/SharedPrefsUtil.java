package com.garlerix.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences: the saved auth token, user id, remembered login and the
 * state of a running ride.
 */
public class SharedPrefsUtil {

    private static final String USER_ID = "USER_ID";

    private SharedPrefsUtil() {
        //static
    }

    /**
     * Loads the preferences once at start, so the first read does not wait for the file.
     */
    public static void init(Context context) {
        read(context);
    }

    public static SharedPreferences read(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor write(Context context) {
        return read(context).edit();
    }

    /**
     * 0 when no user id is stored, that is when no one is logged in.
     */
    public static Long getUserId(Context context) {
        return read(context).getLong(USER_ID, 0);
    }
}
