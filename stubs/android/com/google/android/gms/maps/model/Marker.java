// Stand-in for the Google Maps Android API's Marker: a pin on a map with the text of its info
// window, because the served Maps SDK (17+) is built on androidx, not on the support library this
// app uses.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    /**
     * Made by GoogleMap.addMarker; a marker needs a position.
     */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
