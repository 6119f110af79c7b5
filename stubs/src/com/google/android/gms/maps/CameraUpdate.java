// Stand-in for Google Maps' CameraUpdate: one camera move, holding the position, zoom or bounds it was made from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, float zoom, LatLngBounds bounds) {
        this.position = position;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /**
     * The camera after this move from current. Bounds centre the camera and keep its zoom: the
     * stand-in map has no size to fit them into.
     */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            return new CameraPosition(new LatLng(
                    (bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2), current.zoom);
        }
        return new CameraPosition(current.target, zoom);
    }
}
