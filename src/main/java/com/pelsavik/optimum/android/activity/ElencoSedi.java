/*
 * Lists the "sedi" posts in the END-side drawer menu and shows their positions as map markers.
 * onCreate starts two separate async loads: the sedi list from OptimumProxy, and the device
 * location, which waits for fine-location permission if it is not yet granted. Each callback sets
 * its own flag and calls populateMenu, which does nothing until both flags are true. It then
 * builds one menu entry and one SedeMarker per post, places a map fragment, and installs the menu
 * root. A menu click closes the drawers and swaps in the detail fragment only in whenDrawerClosed,
 * while a tap on a marker's info window swaps it in at once.
 */
package com.pelsavik.optimum.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.fragment.MenuFragment;
import com.pelsavik.optimum.android.fragment.PostDetailFragment;
import com.pelsavik.optimum.android.helper.DistanceSorter;
import com.pelsavik.optimum.android.helper.menu.MenuContent;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.helper.menu.MenuType;
import com.pelsavik.optimum.android.helper.posts.Position;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElencoSedi extends WithMenuActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Posts parsed from the sedi response, re-sorted by name after every add. Both populateMenu
     * and the info-window listener read this list.
     */
    ArrayList<PostSede> posts = new ArrayList<>();
    private MenuEntry menuRoot;
    /**
     * This flag and locationRetrieved are both checked by populateMenu. The two loads may finish
     * in either order, so whichever callback arrives second triggers the build.
     */
    private boolean postsLoaded = false;
    private boolean locationRetrieved = false;

    /**
     * Holds only what a map marker needs. It is filled in populateMenu and read in onMapReady,
     * which skips entries whose position is null.
     */
    private class SedeMarker
    {
        private Position position;
        private String title;
        private String description;

        public SedeMarker(Position position, String title) {
            this.position = position;
            this.title = title;
        }
        public SedeMarker(Position position, String title, String description) {
            this.position = position;
            this.title = title;
            this.description = description;
        }

        public Position getPosition() {
            return position;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
    /**
     * Appended to on each populateMenu run that passes its flag check, and read later by the
     * map-ready callback.
     */
    ArrayList<SedeMarker> sediMarkers = new ArrayList<>();

    /**
     * Location last delivered to readLocationCallback. While it is null, getDistance returns null.
     */
    private Location location;
    /**
     * Created in onCreate before the permission request, so onRequestPermissionsResult can pass
     * the same callback to startReadLocation.
     */
    private Callback<Location> readLocationCallback;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_elenco_sedi;
    }

    @Override
    protected int getMenuViewResource() {
        return R.id.elenco_sedi_menu_fragment;
    }

    @Override
    protected MenuEntry getMenuRoot() {
        return menuRoot;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.elenco_sedi_menu, menu);
        final MenuItem openMenu = menu.findItem(R.id.elenco_sedi_menu_open_menu);
        MenuItem shareButton = menu.findItem(R.id.elenco_sedi_menu_share);
        // Tints both icons with the action-bar text color; the share item is then hidden on this
        // screen.
        shareButton.getIcon().setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        shareButton.setVisible(false);
        openMenu.getIcon().setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every branch returns true, so item handling in the superclass is never reached from
        // here.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.elenco_sedi_menu_open_menu) {
            // The drawer sits on the END edge, the same edge onCreate opens.
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.println(Log.ASSERT, this.getClass().getSimpleName(), "onRequestPermissionsResult");
        boolean isLocationGranted = false;
        // Looks for ACCESS_FINE_LOCATION among the returned permission names; when it is there,
        // the location read starts with the callback built in onCreate.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                isLocationGranted = true;
            }
        }
        if (isLocationGranted) {
            OptimumApplication.getInstance().startReadLocation(readLocationCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        usesDrawerToggle = false;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras() is dereferenced directly. A
        // missing or empty title keeps the default title.
        String activityTitle = intent.getExtras().getString(Intent.EXTRA_TITLE, "");
        if(!activityTitle.isEmpty())
            setTitle(activityTitle);

        final String sediUrl = intent.getExtras().getString(PostContentIntent.EXTRA_URL, "");
        final boolean tokenRequired = intent.getExtras().getBoolean(PostContentIntent.EXTRA_TOKEN_REQUIRED, false);
        // Gives the anonymous callbacks access to the activity, since their own this is the
        // callback object.
        final ElencoSedi sedi = this;

        OptimumProxy.JsonArrayResultCallback callback = new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray jsonResult) {
                // Entries that are not JSON objects are skipped. Each object is cast to PostSede,
                // so Post.create must return that subtype for this data. The list is re-sorted by
                // name after each add.
                for (int i = 0; i < jsonResult.length(); i++) {
                    JSONObject jsonObject = jsonResult.optJSONObject(i);
                    if (jsonObject != null) {
                        PostSede post = (PostSede)Post.create(jsonObject);
                        sedi.posts.add(post);
                        Collections.sort(posts, Post.COMPARE_BY_NAME);
                    }
                }

                // Marks the posts half as done; populateMenu builds only once locationRetrieved is
                // also true.
                postsLoaded = true;
                populateMenu();
            }
        };
        // An empty URL selects the startLoadSedi overload without a URL; a non-empty one goes to
        // the other overload along with the token flag.
        if(sediUrl.isEmpty()) {
            OptimumProxy.getInstance().startLoadSedi(this,null, tokenRequired, callback);
        }
        else {
            OptimumProxy.getInstance().startLoadSedi(this, sediUrl, null,tokenRequired, callback);
        }

        // Stores the location, sets the second flag, then calls populateMenu, which proceeds only
        // if the posts have already arrived.
        readLocationCallback = new Callback<Location>(){
            @Override
            public void call(Location result) {
                location = result;
                locationRetrieved = true;
                populateMenu();
            }
        };
        // Without the permission, the read is deferred to onRequestPermissionsResult; the request
        // code is a fresh id from OptimumApplication.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    OptimumApplication.getInstance().getUniqueId());
        }
        else {
            OptimumApplication.getInstance().startReadLocation(readLocationCallback);
        }
        // The drawer opens right away, before either load has finished.
        openDrawer(GravityCompat.END);
    }

    /**
     * Returns null when no location is known, and -1 when the post has no location. Otherwise it
     * returns metres from Location.distanceTo; for example, a post 1500 m away gives 1500.0.
     */
    private Float getDistance(PostSede post)
    {
        Float distance = null;
        if (location != null) {
            distance = -1f;
            if (post.getLocation() != null) {
                distance = location.distanceTo(post.getLocation());
            }
        }
        return distance;
    }

    /**
     * Detail fragment chosen by a menu click, held until the drawer has finished closing.
     */
    private Fragment fragmentToLoad;
    /**
     * Set by onMenuItemClick and cleared in whenDrawerClosed, so only a close that follows a click
     * swaps the content.
     */
    private boolean sediItemClicked;
    private void onMenuItemClick(MenuEntry item)
    {
        MenuContent menuAsContent = item.getContent();
        // Only entries whose content has posts react. The first post in that array is rebuilt with
        // Post.create to make the detail fragment. The drawers close now, and the swap waits for
        // whenDrawerClosed.
        if(menuAsContent != null && menuAsContent.hasPosts()) {
            closeAllDrawers();
            JSONObject optJson = menuAsContent.getPosts().optJSONObject(0);
            fragmentToLoad = PostDetailFragment.create(Post.create(optJson), "");
            sediItemClicked = true;
        }
    }

    private void populateMenu()
    {
        if(postsLoaded && locationRetrieved) {
            DistanceSorter sorter = new DistanceSorter(location);
            // distances maps each post to the distance DistanceSorter computed for it; the footers
            // below read it.
            HashMap<PostSede, Float> distances = sorter.sort(posts);

            MenuEntry root = new MenuEntry("", "", 0, MenuType.EMPTY);
            for (PostSede p : posts) {
                sediMarkers.add(new SedeMarker(p.getPosition(), p.getHeaderTitle(), p.getHeaderSubtitle()));

                // Builds the JSON that MenuEntry is constructed from: title, optional cover image
                // URL, level 1, the custom-click type, and content.posts holding this post's own
                // JSON. onMenuItemClick later reads that JSON back with optJSONObject(0).
                JSONObject json = new JSONObject();
                try {
                    json.putOpt("titolo", p.getHeaderTitle());
                    if (p.getCover() != null)
                        json.putOpt("image_url", p.getCover().getUrl("290X290Fcropped.jpg"));
                    json.putOpt("level", 1);
                    json.putOpt("type", MenuType.CUSTOM_CLICK_BEHAVIOUR.toValue());
                    JSONObject contentJson = new JSONObject();
                    JSONArray postsJson = new JSONArray();
                    postsJson.put(p.getJson());
                    contentJson.putOpt("posts", postsJson);
                    json.putOpt("content", contentJson);
                } catch (JSONException ex) {
                }

                MenuEntry entry = new MenuEntry(json);
                entry.setSubTitle(p.getSottoCategoria());
                // An empty map gives a null footer. A post missing from the map, or with a
                // negative distance, gets an empty footer. Otherwise the footer is the distance
                // formatted by toKmString.
                if(distances.size() > 0) {
                    if (distances.get(p) == null || distances.get(p) < 0)
                        entry.setFooter("");
                    else
                        entry.setFooter(sorter.toKmString(distances.get(p)));
                }
                else
                    entry.setFooter(null);

                root.getChildren().add(entry);
            }
            // The map fragment is added only when at least one marker holder was built; it
            // replaces whatever fills the content area.
            if(sediMarkers.size() > 0) {
                loadGoogleMapFragment();
            }

            menuRoot = root;
            MenuFragment menu = getMenuFragment();
            final ElencoSedi sedi = this;
            // The click callback is installed before setRoot, so entries shown by the new root
            // already route clicks to onMenuItemClick.
            menu.setOnItemClickCallback(new MenuFragment.ItemClickCallback() {
                @Override
                public void call(MenuEntry item) {
                    sedi.onMenuItemClick(item);
                }
            });
            menu.setRoot(menuRoot);
        }
    }

    private void loadGoogleMapFragment()
    {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .liteMode(false)
                .zOrderOnTop(true)
                .scrollGesturesEnabled(true)
                .zoomGesturesEnabled(true);

        SupportMapFragment map = SupportMapFragment.newInstance(mapOptions);

        final ElencoSedi sedi = this;
        final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setIndoorEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                final ArrayList<Marker> markers = new ArrayList<>();
                // Markers are added only for sedi that have a position, so markers can be shorter
                // than sediMarkers.
                for (SedeMarker sedeMarker:sedi.sediMarkers) {
                    if(sedeMarker.getPosition() != null) {
                        MarkerOptions mo = new MarkerOptions();
                        mo.position(sedeMarker.getPosition().getLatLng());
                        mo.title(sedeMarker.getTitle());
                        mo.snippet(sedeMarker.getDescription());
                        markers.add(googleMap.addMarker(mo));
                    }
                }

                if (markers.size() > 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : markers) {
                        builder.include(marker.getPosition());
                    }
                    final LatLngBounds bounds = builder.build();
                    // The camera is fitted on the first camera-change event, after which the
                    // listener removes itself so later user pans are left alone. A single marker
                    // gives zoom 17 centred on it; several give the bounds with 50-pixel padding.
                    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            if (markers.size() == 1) {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 17));
                            } else {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                googleMap.moveCamera(cu);
                            }
                            googleMap.setOnCameraChangeListener(null);
                        }
                    });
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {

                            // A marker keeps no link to its post, so the post is found by LatLng
                            // equality with each post's position. Every post at exactly that spot
                            // has its detail fragment committed, one after another.
                            LatLng markerPosition = marker.getPosition();
                            for (Post post : posts) {
                                if (post.getPosition() != null && post.getPosition().getLatLng().equals(markerPosition)) {
                                    Fragment fragment = PostDetailFragment.create(post, "");
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.replace(R.id.elenco_sedi_content, fragment);
                                    ft.commit();
                                }
                            }
                        }
                    });
                }
            }
        };

        // The map-ready callback is requested before the fragment is committed; onMapReady runs
        // later, once the map exists.
        map.getMapAsync(mapReadyCallback);

        // populateMenu runs from async callbacks, so commitAllowingStateLoss avoids the exception
        // a plain commit throws after state has been saved.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.elenco_sedi_content, map);
        ft.commitAllowingStateLoss();
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap. An intrinsic width or
     * height of 0 or less, as for drawables with no fixed size, makes createBitmap throw.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void whenDrawerClosed(View drawerView) {
        // A drawer close that does not follow a menu click leaves the content untouched.
        if (sediItemClicked) {
            sediItemClicked = false;
            if(fragmentToLoad != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.elenco_sedi_content, fragmentToLoad);
                ft.commit();
            }
        }
    }
}
