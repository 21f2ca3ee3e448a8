// Stand-in for Google Play services' LocationServices: the fused location API, because the Play
// services app is not here. getLastLocation answers the platform LocationManager's last known
// location (the newest fix among its providers, the more accurate one on a tie; null when there is
// none or neither location permission is granted).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            Context context = client.getContext();
            if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return null;
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            // Play services answers with its own fused fix, but this stub scans each platform
            // provider's cached fix and keeps the newest. On equal times it keeps the one with the
            // smaller accuracy radius, and a fix without accuracy never replaces one of equal
            // time.
            Location best = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException e) {
                    continue;
                }
                if (location != null && isBetter(location, best)) {
                    best = location;
                }
            }
            return best;
        }
    };

    private LocationServices() {
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isBetter(Location candidate, Location best) {
        if (best == null || candidate.getTime() > best.getTime()) {
            return true;
        }
        if (candidate.getTime() < best.getTime()) {
            return false;
        }
        if (!candidate.hasAccuracy()) {
            return false;
        }
        return !best.hasAccuracy() || candidate.getAccuracy() < best.getAccuracy();
    }
}
