// Stand-in for the Google Maps Android API's GoogleMap, because the served Maps SDK (17+) is built
// on androidx, not on the support library this app uses. It draws no tiles: it keeps its markers
// and its camera (Web Mercator, 256 dp tiles), draws the markers as dots on its view, and calls the
// host's listeners the way the real map does: OnCameraChangeListener on the main looper after each
// camera move and once when the ready map is first laid out; OnInfoWindowClickListener when a tap
// lands on the info window that a tap on a titled marker opened.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /**
     * Told, on the main looper, where the camera is after it moved.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Told when the user taps a marker's open info window.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final float MARKER_HIT_DP = 24f;
    private static final float INFO_WINDOW_WIDTH_DP = 200f;
    private static final float INFO_WINDOW_HEIGHT_DP = 56f;
    private static final float INFO_WINDOW_GAP_DP = 12f;

    private final Handler handler;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    private boolean indoorEnabled = true;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;

    private MapView view;
    private int width;
    private int height;
    private float density = 1f;
    private boolean laidOut;
    private boolean readyDelivered;
    private boolean firstCameraReported;

    GoogleMap(CameraPosition initialCamera, Handler handler) {
        this.camera = initialCamera != null ? initialCamera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
        this.handler = handler;
    }

    public void setIndoorEnabled(boolean enabled) {
        this.indoorEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        invalidate();
        reportCameraChange();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    // ---- used by SupportMapFragment and MapView ----

    void attach(MapView view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
    }

    void detach() {
        this.view = null;
        this.laidOut = false;
        this.width = 0;
        this.height = 0;
    }

    void onLaidOut(int width, int height) {
        this.width = width;
        this.height = height;
        if (!laidOut) {
            laidOut = true;
            reportFirstCameraIfDue();
        }
    }

    void onReadyCallbacksDelivered() {
        readyDelivered = true;
        reportFirstCameraIfDue();
    }

    List<Marker> getMarkers() {
        return markers;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * A tap on the open info window clicks it; a tap on a titled marker opens its info window; any
     * other tap closes it.
     */
    void onTap(float x, float y) {
        if (infoWindowMarker != null && infoWindowBounds(infoWindowMarker).contains(x, y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Marker hit = null;
        float hitRadius = MARKER_HIT_DP * density;
        // The last marker added is drawn on top, so it is looked at first.
        for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
            PointF point = toScreen(markers.get(i).getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= hitRadius) {
                hit = markers.get(i);
            }
        }
        infoWindowMarker = (hit != null && hit.getTitle() != null) ? hit : null;
        invalidate();
    }

    PointF toScreen(LatLng point) {
        double scale = TILE_DP * density * Math.pow(2, camera.zoom);
        double x = (worldX(point.longitude) - worldX(camera.target.longitude)) * scale + width / 2.0;
        double y = (worldY(point.latitude) - worldY(camera.target.latitude)) * scale + height / 2.0;
        return new PointF((float) x, (float) y);
    }

    RectF infoWindowBounds(Marker marker) {
        PointF point = toScreen(marker.getPosition());
        float halfWidth = INFO_WINDOW_WIDTH_DP * density / 2f;
        float bottom = point.y - INFO_WINDOW_GAP_DP * density;
        return new RectF(point.x - halfWidth, bottom - INFO_WINDOW_HEIGHT_DP * density, point.x + halfWidth, bottom);
    }

    float getDensity() {
        return density;
    }

    // ---- camera ----

    private void reportFirstCameraIfDue() {
        if (laidOut && readyDelivered && !firstCameraReported) {
            firstCameraReported = true;
            reportCameraChange();
        }
    }

    /**
     * The listener is read when the message runs, so a listener that moves the camera and then
     * removes itself is called once.
     */
    private void reportCameraChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds != null) {
            return frame(update.bounds, update.padding);
        }
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = update.zoom != null ? update.zoom : camera.zoom;
        return CameraPosition.fromLatLngZoom(target, clampZoom(zoom));
    }

    /**
     * Centres on the bounds and picks the largest zoom that shows them inside the padding. Before
     * the map has a size, the centre is taken and the zoom kept.
     */
    private CameraPosition frame(LatLngBounds bounds, int padding) {
        double west = worldX(bounds.southwest.longitude);
        double east = worldX(bounds.northeast.longitude);
        double south = worldY(bounds.southwest.latitude);
        double north = worldY(bounds.northeast.latitude);
        LatLng center = new LatLng(latitudeOf((south + north) / 2), longitudeOf((west + east) / 2));

        float zoom = camera.zoom;
        double availableWidth = width - 2.0 * padding;
        double availableHeight = height - 2.0 * padding;
        if (availableWidth > 0 && availableHeight > 0) {
            double spanX = Math.abs(east - west) * TILE_DP * density;
            double spanY = Math.abs(south - north) * TILE_DP * density;
            double zoomX = spanX > 0 ? log2(availableWidth / spanX) : MAX_ZOOM;
            double zoomY = spanY > 0 ? log2(availableHeight / spanY) : MAX_ZOOM;
            zoom = (float) Math.min(zoomX, zoomY);
        }
        return CameraPosition.fromLatLngZoom(center, clampZoom(zoom));
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // Web Mercator, as fractions of the world's width: x from the 180th meridian west, y from the
    // top (north).
    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
