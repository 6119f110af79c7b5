// Stand-in for Google Maps' Marker: a pin holding its options' position, title and snippet; its info window is not drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
    }
}
