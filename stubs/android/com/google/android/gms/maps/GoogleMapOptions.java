// Stand-in for the Google Maps Android API's GoogleMapOptions: the settings a map fragment is made
// with, because the served Maps SDK (17+) is built on androidx, not on the support library this app
// uses. They travel in the fragment's arguments; the stand-in map uses the camera, and draws no
// tiles, so the others are only kept.
package com.google.android.gms.maps;

import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the Maps API class, which is Parcelable, this one reaches the fragment as a Bundle:
 * toBundle writes each setting and fromBundle reads it back with the same defaults. The camera
 * comes back only when a zoom was stored.
 */
public final class GoogleMapOptions {

    private static final String KEY_MAP_TYPE = "mapType";
    private static final String KEY_LITE_MODE = "liteMode";
    private static final String KEY_Z_ORDER_ON_TOP = "zOrderOnTop";
    private static final String KEY_SCROLL_GESTURES = "scrollGesturesEnabled";
    private static final String KEY_ZOOM_GESTURES = "zoomGesturesEnabled";
    private static final String KEY_CAMERA_LATITUDE = "cameraLatitude";
    private static final String KEY_CAMERA_LONGITUDE = "cameraLongitude";
    private static final String KEY_CAMERA_ZOOM = "cameraZoom";

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean liteMode;
    private boolean zOrderOnTop;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private CameraPosition camera;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        this.liteMode = enabled;
        return this;
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        this.zOrderOnTop = zOrderOnTop;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        this.zoomGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    /**
     * In the Maps API, getCamera and the getters for the other settings are public. This stub has
     * only this package-private getter.
     */
    CameraPosition getCamera() {
        return camera;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MAP_TYPE, mapType);
        bundle.putBoolean(KEY_LITE_MODE, liteMode);
        bundle.putBoolean(KEY_Z_ORDER_ON_TOP, zOrderOnTop);
        bundle.putBoolean(KEY_SCROLL_GESTURES, scrollGesturesEnabled);
        bundle.putBoolean(KEY_ZOOM_GESTURES, zoomGesturesEnabled);
        if (camera != null) {
            bundle.putDouble(KEY_CAMERA_LATITUDE, camera.target.latitude);
            bundle.putDouble(KEY_CAMERA_LONGITUDE, camera.target.longitude);
            bundle.putFloat(KEY_CAMERA_ZOOM, camera.zoom);
        }
        return bundle;
    }

    static GoogleMapOptions fromBundle(Bundle bundle) {
        GoogleMapOptions options = new GoogleMapOptions();
        if (bundle == null) {
            return options;
        }
        options.mapType = bundle.getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        options.liteMode = bundle.getBoolean(KEY_LITE_MODE, false);
        options.zOrderOnTop = bundle.getBoolean(KEY_Z_ORDER_ON_TOP, false);
        options.scrollGesturesEnabled = bundle.getBoolean(KEY_SCROLL_GESTURES, true);
        options.zoomGesturesEnabled = bundle.getBoolean(KEY_ZOOM_GESTURES, true);
        if (bundle.containsKey(KEY_CAMERA_ZOOM)) {
            options.camera = CameraPosition.fromLatLngZoom(
                    new LatLng(bundle.getDouble(KEY_CAMERA_LATITUDE), bundle.getDouble(KEY_CAMERA_LONGITUDE)),
                    bundle.getFloat(KEY_CAMERA_ZOOM));
        }
        return options;
    }
}
