/*
 * Thin wrappers over android.util.Log that pass tag and message straight through, plus
 * request-line formatters. A log tag is a class's simple name, unchanged.
 */
package com.garlerix.shared.util;

import android.util.Log;

import java.net.URI;

import org.springframework.util.MultiValueMap;

/**
 * Log helpers. The write*LogD methods log a request before it is sent: method, URL and form data.
 */
public class LogUtil {

    private LogUtil() {
        //static
    }

    public static String makeLogTag(String str) {
        return str;
    }

    /**
     * Uses the simple name, so classes of the same name in different packages share one tag.
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs the URI's toString, the same text the String overload would print.
     */
    public static void writeGetLogD(String tag, URI uri) {
        LOGD(tag, "GET " + uri);
    }

    public static void writeGetLogD(String tag, String url) {
        LOGD(tag, "GET " + url);
    }

    public static void writePostLogD(String tag, String url, MultiValueMap<String, Object> formData) {
        // The form map is appended through its toString, for example POST url {user_id=[2],
        // lat=[44.80]}.
        LOGD(tag, "POST " + url + " " + formData);
    }

    public static void writePutLogD(String tag, String url) {
        LOGD(tag, "PUT " + url);
    }

    public static void writePutLogD(String tag, String url, MultiValueMap<String, Object> formData) {
        LOGD(tag, "PUT " + url + " " + formData);
    }
}
