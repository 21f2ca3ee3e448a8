// Stand-in for Google Play services' FusedLocationProviderApi: the location calls of a
// GoogleApiClient, because the Play services app that fuses the providers is not here.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The best location known now, or null when there is none or the app may not read it.
     */
    Location getLastLocation(GoogleApiClient client);
}
