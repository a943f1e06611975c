// Stand-in for Google Maps' Polyline: its points kept in memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;

    // map: the GoogleMap's polyline list, which holds this line until remove().
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    // Nothing hides a line, so it is always visible.
    public boolean isVisible() {
        return true;
    }

    public void remove() {
        map.remove(this);
    }
}
