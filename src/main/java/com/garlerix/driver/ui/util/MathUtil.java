/*
 * Geometry helpers for routes: decodePoly turns an encoded polyline string into LatLng points, and
 * angleFromCoordinate gives the heading between two coordinates.
 */
package com.garlerix.driver.ui.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MathUtil {

    /**
     * Decodes a polyline in Google's encoded polyline format (1e-5 degree steps).
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        // Each point is two variable-length numbers, latitude then longitude, and each is a delta
        // added to the running totals lat and lng.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 carries five data bits, lowest chunk first; a value of
                // 0x20 or more means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit is the sign: when set the value is ~(result >> 1), so result 3 gives
            // -2 while result 4 gives 2.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // The totals count 1e-5 degree steps, so a total of 3850000 becomes 38.5.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    /**
     * Initial bearing from the first point to the second, in degrees clockwise from north (0..360).
     */
    public static double angleFromCoordinate(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);

        double y = Math.sin(dLng) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);

        // atan2 gives -180 to 180; adding 360 and taking the remainder maps -90 to 270 while 90
        // stays 90.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
