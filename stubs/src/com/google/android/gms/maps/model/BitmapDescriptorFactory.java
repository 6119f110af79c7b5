// Stand-in for Google Maps' BitmapDescriptorFactory: makes marker icons without loading them, as nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
