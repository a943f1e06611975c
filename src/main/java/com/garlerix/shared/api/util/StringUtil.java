/*
 * Tells whether a string has a character, treating null as empty.
 */
package com.garlerix.shared.api.util;

public class StringUtil {

    private StringUtil() {
        //static
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
