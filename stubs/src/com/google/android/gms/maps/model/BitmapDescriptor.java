// Stand-in for Google Maps' BitmapDescriptor: a marker icon; the stand-in map draws no icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
