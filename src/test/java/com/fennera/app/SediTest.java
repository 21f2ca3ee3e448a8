/*
 * Robolectric tests of the sedi screens opened from the Our shops row on Home and of the picker
 * that returns a chosen sede. They check the ordering by distance from the device's last known
 * location, the ordering by name once location permission is refused, the leaving out of cancelled
 * sedi, and opening a sede's detail from a row or from a map marker's info window. The location is
 * set on the shadow LocationManager before each screen starts, and server posts are changed under
 * the server.state() lock and restored in finally. The map test reaches the map's projection and
 * info window by reflection and taps screen points with synthetic MotionEvents.
 */
package com.fennera.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.ElencoSedi;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.SediListActivity;
import com.pelsavik.optimum.android.events.SediIntent;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sedi of sedi.json: 301 Fennera Centro (44.4102, 8.1533), 302 Fennera Mercato (44.3521, 8.2417),
 * 303 Fennera Collina (44.4786, 8.0312).
 */
@RunWith(RobolectricTestRunner.class)
public class SediTest extends AppTestCase {

    @Test
    public void listIsOrderedByDistanceWithKm() {
        // From here Collina is 0.0086° north and 0.0088° west, about 0.96 km and 0.70 km, so about
        // 1.2 km away; it heads the list.
        setLocation(44.47, 8.04);
        ElencoSedi sedi = openSedi();

        // Each row holds the name, the kinds of sede and the distance to one decimal.
        assertEquals(Arrays.asList(
                Arrays.asList("Fennera Collina", "Ageing cellar", "1.2 km"),
                Arrays.asList("Fennera Centro", "Shop, Delicatessen", "11.2 km"),
                Arrays.asList("Fennera Mercato", "Market stall", "20.7 km")), rows(sedi));
    }

    @Test
    public void refusedLocationListsByNameWithoutKm() {
        // Denied before the app starts, so the screen must ask for it.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = startApp();
        clickMenu(home, "Our shops");
        ElencoSedi sedi = openNext(ElencoSedi.class);

        // The user refuses the permission that the screen asks for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(sedi).getLastRequestedPermission().requestedPermissions[0]);
        // The screen's callback is called directly with the request code it used, as the
        // permission dialog would answer.
        sedi.onRequestPermissionsResult(shadowOf(sedi).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitForRows(sedi);

        // Without a location the rows are sorted by name and have no distance.
        assertEquals(Arrays.asList(Arrays.asList("Fennera Centro", "Shop, Delicatessen"),
                Arrays.asList("Fennera Collina", "Ageing cellar"), Arrays.asList("Fennera Mercato", "Market stall")), rows(sedi));
    }

    @Test
    public void cancelledSedeIsLeftOffTheList() {
        // A value of 1 marks post 303 cancelled; the finally block sets it back to 0 for later
        // tests.
        setCancelled(303, 1);
        try {
            assertEquals(Arrays.asList("Fennera Centro", "Fennera Mercato"), menuTitles(openSedi()));
        } finally {
            setCancelled(303, 0);
        }
    }

    @Test
    public void tappedRowShowsThatSede() {
        final ElencoSedi sedi = openSedi();

        clickMenu(sedi, "Fennera Mercato");
        // The drawer slides shut before the detail comes in.
        drawFrames(sedi);

        waitForDetailOf(sedi, "Fennera Mercato");
    }

    @Test
    public void mapMarkerInfoWindowShowsThatSede() throws Exception {
        final ElencoSedi sedi = openSedi();
        // A one-slot array lets the callback below hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        final SupportMapFragment fragment = (SupportMapFragment) sedi.getSupportFragmentManager().findFragmentById(R.id.elenco_sedi_content);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The camera is fitted to the three markers once the map is laid out.
        waitUntil("the camera fitted to the sedi", () -> map[0] != null && map[0].getCameraPosition().zoom > 5);
        LatLng mercato = new LatLng(44.3521, 8.2417);
        // Projects the sede's coordinates to a pixel in the map view.
        PointF marker = (PointF) call(map[0], "toScreen", LatLng.class, mercato);
        // Every marker must lie strictly inside the map view's bounds.
        for (LatLng sede : Arrays.asList(mercato, new LatLng(44.4102, 8.1533), new LatLng(44.4786, 8.0312))) {
            PointF point = (PointF) call(map[0], "toScreen", LatLng.class, sede);
            assertTrue("marker off the map: " + sede, point.x > 0 && point.y > 0
                    && point.x < fragment.getView().getWidth() && point.y < fragment.getView().getHeight());
        }

        // A tap on the marker's pixel opens its info window.
        tap(fragment.getView(), marker.x, marker.y);
        Marker shown = (Marker) call(map[0], "getInfoWindowMarker", null, null);
        assertEquals(Arrays.asList("Fennera Mercato", "Piazza del Foro Boario 4, Fennera"), Arrays.asList(shown.getTitle(), shown.getSnippet()));
        // Tapping the middle of the info window opens the detail of its sede.
        RectF window = (RectF) call(map[0], "infoWindowBounds", Marker.class, shown);
        tap(fragment.getView(), window.centerX(), window.centerY());

        waitForDetailOf(sedi, "Fennera Mercato");
    }

    @Test
    public void pickerReturnsTheTappedSede() {
        setLocation(44.36, 8.23);
        // The app is started first; the picker is then built directly from its intent.
        startApp();
        final SediListActivity picker = Robolectric.buildActivity(SediListActivity.class,
                new SediIntent(app(), "", false, true)).setup().get();
        // The picker hides its loader once the sedi have arrived.
        waitUntil("the sedi", () -> picker.findViewById(R.id.menu_loader).getVisibility() == View.GONE);
        // Picker rows show the address instead of the kinds; from here Mercato is about 0.88 km
        // south and 0.93 km east, so about 1.3 km away.
        assertEquals(Arrays.asList(
                Arrays.asList("Fennera Mercato", "Piazza del Foro Boario 4, Fennera", "1.3 km"),
                Arrays.asList("Fennera Centro", "Via del Mercato 12, Fennera", "8.3 km"),
                Arrays.asList("Fennera Collina", "Strada delle Langhe 45, Fennera", "20.6 km")), rows(picker));

        clickMenu(picker, "Fennera Centro");

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(301, shadowOf(picker).getResultIntent().getIntExtra("sede_id", -1));
        // The chosen sede also reaches the application's result store under key 0, as a PostSede.
        assertEquals(301, ((PostSede) OptimumApplication.getInstance().popActivityResult(0)).getId().intValue());
    }

    /** The device's last known location, as the platform's location service keeps it. */
    private static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static void setCancelled(int sedeId, int cancelled) {
        synchronized (server.state()) {
            // Every post with a matching post_id is changed; posts without one are skipped.
            for (JsonObject post : server.state().posts) {
                if (post.has("post_id") && post.get("post_id").getAsInt() == sedeId) {
                    post.addProperty("is_cancelled", cancelled);
                }
            }
        }
    }

    /** Opens "Our shops" from Home and waits for its list. */
    private static ElencoSedi openSedi() {
        HomeActivity home = startApp();
        clickMenu(home, "Our shops");
        ElencoSedi sedi = openNext(ElencoSedi.class);
        waitForRows(sedi);
        return sedi;
    }

    private static void waitForRows(final Activity activity) {
        // Waits until the list holds at least one row; the adapter must already be set.
        waitUntil("the sedi", () -> ((ListView) activity.findViewById(R.id.menu_list)).getAdapter().getCount() > 0);
    }

    private static void waitForDetailOf(final ElencoSedi sedi, final String title) {
        waitUntil("the detail of " + title, () -> texts(sedi.findViewById(R.id.elenco_sedi_content)).contains(title));
    }

    /** The texts of each row of the activity's menu list. */
    private static List<List<String>> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are read too.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** A tap on the view at (x, y). */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the tap posted, such as opening an info window or a detail.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map stand-in's own projection and info window, which it keeps to itself. */
    private static Object call(GoogleMap map, String name, Class<?> type, Object arg) throws Exception {
        // A null type means a method with no parameters; otherwise it takes exactly one argument
        // of that type.
        Method method = type == null ? GoogleMap.class.getDeclaredMethod(name) : GoogleMap.class.getDeclaredMethod(name, type);
        // Declared methods need not be public, so access is forced before calling.
        method.setAccessible(true);
        return type == null ? method.invoke(map) : method.invoke(map, arg);
    }
}
