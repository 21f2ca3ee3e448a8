// Stand-in for the Google Maps Android API's CameraUpdate: a camera move that GoogleMap applies,
// because the served Maps SDK (17+) is built on androidx, not on the support library this app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a new target with an optional zoom (null keeps the map's zoom), or bounds to frame with a
 * padding in pixels. Made by {@link CameraUpdateFactory}.
 */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
