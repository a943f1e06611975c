/*
 * Declares two custom permission names as string constants, nested like Android's
 * Manifest.permission.
 */
package com.garlerix.driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garlerix.driver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.garlerix.driver.permission.MAPS_RECEIVE";
    }
}
