package com.pelsavik.optimum.android.helper.posts;

import com.google.android.gms.maps.model.LatLng;

/**
 * Coordinates of a post, given as the strings the server sends. A decimal comma is accepted; a
 * value that is not a number reads as 0.
 */
public class Position {

    private final double latitude;
    private final double longitude;
    private final LatLng latLng;

    public Position(String latitude, String longitude) {
        this.latitude = parseCoordinate(latitude);
        this.longitude = parseCoordinate(longitude);
        this.latLng = new LatLng(this.latitude, this.longitude);
    }

    private static double parseCoordinate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
