// Stand-in for Google Maps' Marker: position, rotation and visibility kept in memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private float rotation;
    private boolean visible;

    // map: the GoogleMap's marker list, which holds this marker until remove().
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        rotation = options.rotation;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
