/*
 * Maps an animation fraction to a point between a and b. Linear moves latitude and longitude each
 * in straight proportion, so fraction 0.5 between (10, 20) and (12, 24) gives (11, 22).
 */
package com.garlerix.driver.ui.util;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
