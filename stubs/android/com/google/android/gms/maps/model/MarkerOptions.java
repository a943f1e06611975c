// Stand-in for Google Maps' MarkerOptions: keeps position, visibility and rotation; drawing options are ignored.
package com.google.android.gms.maps.model;

/**
 * No getters, unlike the Maps class; Marker reads these fields directly.
 */
public final class MarkerOptions {
    LatLng position;
    boolean visible = true;
    float rotation;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
