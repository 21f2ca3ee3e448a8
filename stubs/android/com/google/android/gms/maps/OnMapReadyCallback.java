// Stand-in for the Google Maps Android API's OnMapReadyCallback, because the served Maps SDK (17+)
// is built on androidx, not on the support library this app uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
