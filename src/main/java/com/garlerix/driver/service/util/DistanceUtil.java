/*
 * Returns the Location.distanceBetween result in metres cut down to a whole int, so 152.8 m gives
 * 152.
 */
package com.garlerix.driver.service.util;

import android.location.Location;

public class DistanceUtil {

    public static int getMetersBetweenTwoPoints(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return (int) results[0];
    }
}
