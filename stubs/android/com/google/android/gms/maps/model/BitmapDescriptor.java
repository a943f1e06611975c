// Stand-in for Google Maps' BitmapDescriptor: an icon that is never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
