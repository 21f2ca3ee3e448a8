/*
 * Shows a list of posts, or of PostSede entries, as a menu in the end-side drawer, with a content
 * area that holds a map, a post detail or an HTML table page. onCreate loads a JSON array through
 * OptimumProxy. Its callback splits the entries into sedi and posts, and when sedi exist it asks
 * for the location first. populateMenu waits until both the posts and, where needed, a location
 * are in, then builds menuRoot, shows the first content or the map, and routes menu clicks to
 * onMenuItemClick. The fragment chosen there is swapped in by whenDrawerClosed. chosenPost is
 * shared with the share action, which lists matching apps in a dialog and sends Facebook packages
 * to the SDK share dialog.
 */
package com.pelsavik.optimum.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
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
import com.pelsavik.android.Utils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.fragment.MenuFragment;
import com.pelsavik.optimum.android.fragment.PostDetailFragment;
import com.pelsavik.optimum.android.fragment.WebViewFragment;
import com.pelsavik.optimum.android.helper.DistanceSorter;
import com.pelsavik.optimum.android.helper.menu.MenuContent;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.helper.menu.MenuType;
import com.pelsavik.optimum.android.helper.posts.Position;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostEvento;
import com.pelsavik.optimum.android.helper.posts.PostNews;
import com.pelsavik.optimum.android.helper.posts.PostSede;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElencoPostsActivity
        extends WithMenuActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * First placeholder takes the integer resource optimum_client_id and the second the chosen
     * post's id, both as decimals formatted with the default locale.
     */
    private static final String LIVESCORE_URL_TO_SHARE_FORMAT = "https://cdn.app.example/assets/clienti/%1$d/content.php?result=%2$d";

    /**
     * Non-sede posts, newest first after loading. populateMenu replaces this list with a copy of
     * sedi when sedi exist, so the info-window lookup later searches the sedi.
     */
    ArrayList<Post> posts = new ArrayList<>();
    /**
     * Loaded entries that Post.create turned into PostSede, kept sorted by name as they arrive.
     */
    ArrayList<PostSede> sedi = new ArrayList<>();

    /**
     * Map marker data gathered in populateMenu; when it is non-empty the map is shown instead of
     * the first post.
     */
    ArrayList<SedeMarker> sediMarkers = new ArrayList<>();

    /**
     * Set once the load callback has parsed the array; populateMenu does nothing before that.
     */
    private boolean postsLoaded = false;
    /**
     * Set by readLocationCallback; while sedi exist, populateMenu returns early until this is
     * true.
     */
    private boolean locationRetrieved = false;
    /**
     * Fragment picked by onMenuItemClick, committed only in whenDrawerClosed so the swap happens
     * after the drawer has closed.
     */
    private Fragment fragmentToLoad;
    /**
     * Marks that a drawer close was caused by a menu click; whenDrawerClosed clears it so a later
     * plain close does not reload the fragment.
     */
    private boolean postClicked;
    private MenuEntry menuRoot;
    /**
     * Built only when sedi exist; it is also used by onRequestPermissionsResult, so it must be set
     * before the permission request is made.
     */
    private Callback<Location> readLocationCallback;
    private Location location;
    /**
     * Null until onCreateOptionsMenu runs, which can happen after the list has loaded;
     * populateMenu guards against that.
     */
    private MenuItem shareButton;
    /**
     * Post whose content is shown; the share URL, the Facebook content and the share button's
     * visibility all come from it.
     */
    private Post chosenPost = null;
    private ShareDialog shareDialog;


    /**
     * The three overrides give the base activity its layout, the id of the menu fragment
     * container, and the menu tree built by populateMenu (null until then).
     */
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
        MenuItem openMenu = menu.findItem(R.id.elenco_sedi_menu_open_menu);
        shareButton = menu.findItem(R.id.elenco_sedi_menu_share);
        // The icon is tinted before the button is shown, so it already has the right colour. It
        // is shown while the chosen post (tapped, or shown first) has tables content.
        shareButton.getIcon().setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary),
                PorterDuff.Mode.SRC_ATOP);
        shareButton.setVisible(chosenPost != null && chosenPost.getTablesContent() != null && !chosenPost.getTablesContent().isEmpty());
        openMenu.getIcon().setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary),
                PorterDuff.Mode.SRC_ATOP);
        // Returning the base result keeps the menu items added by the super class.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The home button closes the activity, open_menu toggles the end-side drawer, and share
        // builds a picker over the installed apps that can take the post link. Every branch
        // returns true, so the item counts as handled.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.elenco_sedi_menu_open_menu) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
        } else if (id == R.id.elenco_sedi_menu_share) {
            // Sharing needs a chosen post, because its id goes into the URL; with none, the tap
            // does nothing.
            if (chosenPost != null) {

                final ArrayList<ShareItem> items = new ArrayList<>();
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String urlToShare = String.format(Locale.getDefault(), LIVESCORE_URL_TO_SHARE_FORMAT,
                        getResources().getInteger(R.integer.optimum_client_id),
                        chosenPost.getId());
                intent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);
                // Every app that accepts a plain-text ACTION_SEND is a candidate. Only those whose
                // package name contains one of the share_to_application_filters strings, in any
                // letter case, are offered.
                final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                final List<ResolveInfo> filteredActivities = new ArrayList<>();
                List<String> filters = Arrays.asList(getResources().getStringArray(R.array.share_to_application_filters));

                for (ResolveInfo appInfo : activities) {
                    for (String filter : filters) {
                        if (appInfo.activityInfo.packageName.toLowerCase().contains(filter.toLowerCase())) {
                            // Se rientro in un filter allora aggiungo sia in activities, sia in items
                            filteredActivities.add(appInfo);
                            items.add(new ShareItem(appInfo.loadLabel(getPackageManager()).toString(), appInfo.loadIcon(getPackageManager())));
                            // Breaking after the first matching filter adds each app once. It
                            // keeps filteredActivities and items index-aligned, so a grid position
                            // picks the same app in both.
                            break; // Out of the filters
                        }
                    }
                }

                final ElencoPostsActivity activity = this;
                // The adapter fills each cell from items and puts the app icon above a centred
                // label, so the grid position is the index into filteredActivities.
                ArrayAdapter<ShareItem> adapter = new ArrayAdapter<ShareItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
                    @NonNull
                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView tv = (TextView) view.findViewById(android.R.id.text1);

                        tv.setText(items.get(position).getTitle());

                        tv.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));
                        tv.setTextAppearance(activity, android.R.style.TextAppearance_DeviceDefault);
                        tv.setGravity(Gravity.CENTER);
                        tv.setCompoundDrawablesWithIntrinsicBounds(null, items.get(position).getIcon(), null, null);

                        // Converts 5 dp to pixels, rounded: at density 2.0 this gives 5*2+0.5 =
                        // 10.5, so 10 px of padding between icon and label.
                        int pxx = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(pxx);

                        return view;
                    }
                };

                View shareTo = null;
                // With no matching app a centred message takes the grid's place, so the dialog
                // always has a body.
                if (filteredActivities.size() > 0) {
                    GridView gridView = new GridView(this);
                    gridView.setPadding(0, Utils.convertDpToPixel(50, this), 0, Utils.convertDpToPixel(50, this));
                    gridView.setNumColumns(getResources().getInteger(R.integer.share_dialog_columns));
                    gridView.setVerticalSpacing(Utils.convertDpToPixel(40, this));
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ResolveInfo info = filteredActivities.get(position);
                            // Any package whose name contains "facebook" goes through the SDK
                            // share dialog. Other apps get the same intent, limited to their
                            // package. The intent is shared by all clicks, so setPackage simply
                            // overwrites the package each time.
                            if (info.activityInfo.packageName.toLowerCase().contains("facebook")) {
                                activity.shareOnFacebook(intent);
                            } else {
                                intent.setPackage(info.activityInfo.packageName);
                                startActivity(intent);
                            }
                        }
                    });
                    shareTo = gridView;
                } else {
                    TextView noAppMessage = new TextView(this);
                    noAppMessage.setText(getString(R.string.no_compatible_app_for_share));
                    noAppMessage.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));
                    noAppMessage.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault);
                    noAppMessage.setGravity(Gravity.CENTER);
                    noAppMessage.setPadding(0, Utils.convertDpToPixel(50, this), 0, Utils.convertDpToPixel(50, this));
                    shareTo = noAppMessage;
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.share));
                builder.setView(shareTo);
                builder.create().show();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.println(Log.ASSERT, getClass().getSimpleName(), "onRequestPermissionsResult");
        boolean locationPermissionChecked = false;
        // Reading starts once the result lists ACCESS_FINE_LOCATION; grantResults is not
        // consulted, so the read starts whether the user granted or denied it.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationPermissionChecked = true;
            }
        }
        if (locationPermissionChecked) {
            OptimumApplication.getInstance().startReadLocation(readLocationCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The SDK is initialised before the ShareDialog is built in the next step.
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);



        // Set before super.onCreate runs, so it is already false during the base class setup.
        usesDrawerToggle = false;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Reading extras with empty or false defaults means a missing title, URL or type leaves
        // the title unchanged and picks the type decided from an empty string.
        String title = intent.getExtras().getString(Intent.EXTRA_TITLE, "");
        if (!title.isEmpty()) {
            setTitle(title);
        }

        final String postsUrl = intent.getExtras().getString(PostContentIntent.EXTRA_URL, "");
        final boolean tokenRequired = intent.getExtras().getBoolean(PostContentIntent.EXTRA_TOKEN_REQUIRED, false);
        final MenuType type = MenuType.decideType(intent.getExtras().getString(PostContentIntent.EXTRA_TYPE, ""));

        final ElencoPostsActivity activity = this;
        // Runs once with the loaded array. Null elements are skipped, and each list is re-sorted
        // after every insertion, so both stay ordered while the array is read.
        OptimumProxy.JsonArrayResultCallback callback = new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray json) {
                for (int p = 0; p < json.length(); p++) {

                    JSONObject post = json.optJSONObject(p);
                    if (post != null) {
                        Post created = Post.create(post);
                        if (created instanceof PostSede) {
                            sedi.add((PostSede) created);
                            Collections.sort(sedi, Post.COMPARE_BY_NAME);
                        } else {
                            posts.add(created);
                            // Sorting by COMPARE_BY_DA_DATA and then reversing gives the opposite
                            // of that comparator's order for the displayed list.
                            Collections.sort(posts, Post.COMPARE_BY_DA_DATA);
                            Collections.reverse(posts);
                        }
                    }
                }
                postsLoaded = true;

                // Sedi need a location before the menu is built, because their footers show
                // distances. The populateMenu call below returns early until readLocationCallback
                // has run.
                if (sedi.size() > 0) {
                    readLocationCallback = new Callback<Location>() {
                        @Override
                        public void call(Location param) {

                            // Implicito postsLoaded == true
                            location = param;
                            locationRetrieved = true;
                            populateMenu();
                        }
                    };

                    // Location
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // When permission is missing, the location read is started from
                        // onRequestPermissionsResult, using the request code from getUniqueId.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, OptimumApplication.getInstance().getUniqueId());
                    } else {
                        OptimumApplication.getInstance().startReadLocation(readLocationCallback);
                    }
                }

            // Implicitamente postloaded == true
                populateMenu();
            }
        };

        // Only two cases load data: sedi for ELENCO_SEDI with no URL, and posts from postsUrl for
        // TABLE. Any other combination leaves the lists empty and the callback never runs.
        if (postsUrl.isEmpty() && type.equals(MenuType.ELENCO_SEDI)) {
            OptimumProxy.getInstance().startLoadSedi(this, null, tokenRequired, callback);
        } else if (type.equals(MenuType.TABLE)) {
            OptimumProxy.getInstance().startLoadPosts(this, postsUrl, tokenRequired, callback);
        }

        // The drawer opens at once, so the menu is visible while the data is still loading.
        openDrawer(Gravity.END);
    }

    /**
     * Handles a menu tap. The entry's content carries a one-element posts array built in
     * populateMenu, so element 0 is the tapped post. Entries without posts, such as date spacers,
     * are ignored. The fragment is only prepared here and shown once the drawer has closed.
     */
    private void onMenuItemClick(MenuEntry item) {
        MenuContent content = item.getContent();
        if (content != null && content.hasPosts()) {
            closeAllDrawers();
            JSONObject p = content.getPosts().optJSONObject(0);
            Post post = Post.create(p);
            chosenPost = post;
            String tablesContent = post.getTablesContent();
            // Posts with tables content are shown as a wrapped HTML page, and only they can be
            // shared; the rest use the detail fragment.
            if (tablesContent != null && !tablesContent.isEmpty()) {
                // Share button
                shareButton.setVisible(true);
                fragmentToLoad = WebViewFragment.create(null, adjustTablesContent(post, tablesContent));
            } else {
                shareButton.setVisible(false);
                fragmentToLoad = PostDetailFragment.create(post, "");
            }
            postClicked = true;
        }
    }

    /**
     * Builds the drawer menu and the initial content. It can be called several times, by the load
     * callback and by the location callback, and only does its work once postsLoaded is true and,
     * if sedi exist, a location has been read.
     */
    private void populateMenu() {
        if (postsLoaded) {

            DistanceSorter distanceSorter = null;
            HashMap<PostSede, Float> distanceMap = null;
            if (sedi.size() > 0) {
                if (!locationRetrieved) {
                    return;
                } else {
                    // The returned map gives each PostSede its distance from the current location
                    // and feeds the km footers further down. Afterwards the menu lists sedi
                    // instead of posts.
                    distanceSorter = new DistanceSorter(location);
                    distanceMap = distanceSorter.sort(sedi);
                    posts = new ArrayList<Post>(sedi);
                }
            }


            MenuEntry menu = new MenuEntry("", "", 0, MenuType.EMPTY);
            boolean firstOpened = false;
            Post contentToLoad = null;
            Date dataToCompare = null;
            // Events and news get date spacers. The first one with a date opens a header, and
            // later ones add a new header only when their day differs from the previous header's.
            // For example, two posts on the same day share one header and a third on another day
            // starts another. Other types only record a map marker if they are PostSede.
            for (Post p : posts) {
                try {
                    if (!(p instanceof PostEvento || p instanceof PostNews)) {
                        if (p instanceof PostSede) {
                            sediMarkers.add(new SedeMarker(p.getPosition(), p.getHeaderTitle(), p.getHeaderSubtitle()));
                        }
                    } else if (!firstOpened) {

                        if (p.getDaData() != null) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                            JSONObject entry = new JSONObject();
                            entry.putOpt("titolo", dateFormat.format(p.getDaData()));
                            dataToCompare = p.getDaData();
                            firstOpened = true;

                            entry.putOpt("type", MenuType.SPACER.toValue());

                            MenuEntry entryMenu = new MenuEntry(entry);
                            entryMenu.setSubTitle(null);
                            entryMenu.setFooter(null);
                            menu.getChildren().add(entryMenu);

                        }
                    } else if (dataToCompare != null && p.getDaData() != null && !datesAreInSameDay(dataToCompare, p.getDaData())) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                        JSONObject entry = new JSONObject();
                        entry.putOpt("titolo", dateFormat.format(p.getDaData()));
                        dataToCompare = p.getDaData();

                        entry.putOpt("type", MenuType.SPACER.toValue());

                        MenuEntry entryMenu = new MenuEntry(entry);
                        entryMenu.setSubTitle(null);
                        entryMenu.setFooter(null);
                        menu.getChildren().add(entryMenu);
                    }

                    // Creo una voce per ogni post.
                    JSONObject entry = new JSONObject();

                    entry.putOpt("titolo", p.getTitle());
                    if (p.getCover() != null) {
                        entry.putOpt("image_url", p.getCover().getUrl("290X290Fcropped.jpg"));
                    }
                    entry.putOpt("level", 1);
                    entry.putOpt("type", MenuType.CUSTOM_CLICK_BEHAVIOUR.toValue());

                    JSONObject entryContent = new JSONObject();
                    // This local array shadows the posts field within the loop body; it holds only
                    // this post's JSON, which onMenuItemClick reads back.
                    JSONArray posts = new JSONArray();
                    posts.put(p.getJson());
                    entryContent.putOpt("posts", posts);
                    entry.putOpt("content", entryContent);

                    MenuEntry entryMenu = new MenuEntry(entry);
                    // The description is the default subtitle. Events and sedi show their address
                    // instead, and sedi also get a distance footer, or an empty one when the map
                    // has no non-negative distance for them.
                    entryMenu.setSubTitle(p.getDescription());
                    entryMenu.setFooter(null);
                    if (p instanceof PostEvento || p instanceof PostSede) {
                        entryMenu.setSubTitle(p.getAddress());
                        if (p instanceof PostSede &&
                                distanceMap != null &&
                                distanceSorter != null &&
                                distanceMap.size() > 0) {
                            if (distanceMap.get(p) != null && distanceMap.get(p) >= 0) {
                                entryMenu.setFooter(distanceSorter.toKmString(distanceMap.get(p)));
                            } else {
                                entryMenu.setFooter("");
                            }
                        }
                    }

                    // Keeps the first post added to the menu; it is loaded as the initial content
                    // when there are no markers.
                    if (contentToLoad == null) {
                        contentToLoad = p;
                    }

                    menu.getChildren().add(entryMenu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Any marker means the map takes the content area. Otherwise the first post is shown,
            // and it becomes chosenPost so the share button matches it.
            if (sediMarkers.size() > 0) {
                loadGoogleMapFragment();
            } else if (contentToLoad != null) {
                chosenPost = contentToLoad;

                String tablesContent = contentToLoad.getTablesContent();
                // This local shadows the fragmentToLoad field, so the initial content does not
                // affect what whenDrawerClosed loads.
                Fragment fragmentToLoad;
                // The list can arrive before the options menu is created (shareButton still null).
                if (tablesContent != null && !tablesContent.isEmpty()) {
                    // Pulsante share
                    if (shareButton != null) shareButton.setVisible(true);
                    fragmentToLoad = WebViewFragment.create(null, adjustTablesContent(contentToLoad, tablesContent));
                } else {
                    if (shareButton != null) shareButton.setVisible(false);
                    fragmentToLoad = PostDetailFragment.create(contentToLoad, "");
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.elenco_sedi_content, fragmentToLoad);
                // Allowing state loss lets this commit run from an asynchronous load or location
                // callback, even after the activity state has been saved, where a plain commit
                // would throw.
                ft.commitAllowingStateLoss();
            }

            menuRoot = menu;

            final ElencoPostsActivity activity = this;
            MenuFragment menuFragment = getMenuFragment();
            // The menu fragment gets the click callback before its root, and clicks go to
            // onMenuItemClick.
            menuFragment.setOnItemClickCallback(new MenuFragment.ItemClickCallback() {
                @Override
                public void call(MenuEntry param) {
                    activity.onMenuItemClick(param);
                }
            });
            menuFragment.setRoot(menuRoot);
        }
    }

    /**
     * Builds an interactive map fragment. Once the map is ready it puts a marker for each sede
     * that has a position, fits the camera to them once, and opens a post's detail when its info
     * window is tapped.
     */
    private void loadGoogleMapFragment() {
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMapOptions.liteMode(false);
        googleMapOptions.zOrderOnTop(true);
        googleMapOptions.scrollGesturesEnabled(true);
        googleMapOptions.zoomGesturesEnabled(true);

        SupportMapFragment mapFragment = SupportMapFragment
                .newInstance(googleMapOptions);
        final ElencoPostsActivity activity = this;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setIndoorEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                final ArrayList<Marker> markers = new ArrayList<>();
                for (SedeMarker sede : sediMarkers) {
                    Position position = sede.getPosition();
                    // Sedi without a position get no marker and are left out of the camera bounds.
                    if (position == null) {
                        continue;
                    }
                    MarkerOptions mo = new MarkerOptions();
                    mo.position(sede.getPosition().getLatLng());
                    mo.title(sede.getTitle());
                    mo.snippet(sede.getDescription());
                    markers.add(googleMap.addMarker(mo));
                }

                if (markers.size() > 0) {
                    LatLngBounds.Builder b = new LatLngBounds.Builder();
                    for (Marker m : markers) {
                        b.include(m.getPosition());
                    }
                    final LatLngBounds bounds = b.build();
                    // The listener fires on the first camera change, moves the camera once to
                    // frame the markers with 50 px padding, then unregisters itself so the user
                    // can pan freely afterwards.
                    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            if (markers.size() == 1) {
                                // Non posso usare bound di LatLng uguali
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

                            LatLng markerPosition = marker.getPosition();
                            // Matches the marker back to a post by exact LatLng equality. If
                            // several posts share that position, each one commits a replace and
                            // the last one stays.
                            for (Post p : activity.posts) {
                                if (p.getPosition() != null &&
                                        p.getPosition().getLatLng().equals(markerPosition)) {

                                    Fragment fragmentToLoad = PostDetailFragment.create(p, "");
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.replace(R.id.elenco_sedi_content, fragmentToLoad);
                                    ft.commit();
                                }
                            }
                        }
                    });
                }
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.elenco_sedi_content, mapFragment);
        ft.commitAllowingStateLoss();
    }


    @Override
    public void whenDrawerClosed(View view) {
        // Only a close that follows a menu click swaps the content, and the flag is cleared before
        // the commit.
        if (postClicked) {
            postClicked = false;
            if (fragmentToLoad != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.elenco_sedi_content, fragmentToLoad);
                ft.commit();
            }
        }
    }

    /**
     * Compares calendar year and day of year in the default time zone and locale. The last day of
     * one year and the first day of the next differ in both, so they count as different days.
     */
    private boolean datesAreInSameDay(Date one, Date other) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(one);
        cal2.setTime(other);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    @NonNull
    private String adjustTablesContent(Post post, String tablesContent) {
        //applico i link ai pdf
        tablesContent = tablesContent.replace("https://", "<a href=\"https://");
        tablesContent = tablesContent.replace("http://", "<a href=\"http://");
        tablesContent = tablesContent.replace(".pdf", ".pdf\" target=\"_blank\">" + getString(R.string.click_to_see_results) + "</a>");
        tablesContent = tablesContent.replace(".PDF", ".PDF\" target=\"_blank\">" + getString(R.string.click_to_see_results) + "</a>");
        tablesContent = tablesContent.replace(".html", ".html\" target=\"_blank\">" + getString(R.string.click_to_see_results) + "</a>");
        // The lookahead skips ".htm" when it is followed by "l", which leaves the .html links
        // already closed above untouched. quoteReplacement keeps any $ or backslash in the label
        // literal.
        tablesContent = tablesContent.replaceAll("\\.htm(?!l)", Matcher.quoteReplacement(".htm\" target=\"_blank\">" + getString(R.string.click_to_see_results) + "</a>"));
        tablesContent = tablesContent.replace(".HTML", ".HTML\" target=\"_blank\">" + getString(R.string.click_to_see_results) + "</a>");
        tablesContent = tablesContent.replaceAll("\\.HTM(?!L)", Matcher.quoteReplacement(".HTM\" target=\"_blank\">" + getString(R.string.click_to_see_results) + "</a>"));

        // When the post has a cover, its image is placed in a logo div ahead of the table.
        if (post != null && post.getCover() != null) {
            tablesContent = String.format("%1$s%2$s", String.format("<div class=\"logo\"><img src=\"%1$s\"/></div>", post.getCover().getUrl("960X.jpg")), tablesContent);
        }

        // The result is a complete HTML page that links a fixed stylesheet and wraps the content
        // in a table-responsive div.
        tablesContent = String.format("<html><head>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"https://cdn.app.example/assets/clienti/12/client.css\"/>"
                + "</head><body><div class=\"table-responsive\">%1$s</div></body></html>", tablesContent);

        return tablesContent;
    }

    /**
     * Position, title and snippet for one map marker, taken from a PostSede in populateMenu.
     */
    private class SedeMarker {
        private Position position;
        private String title;
        private String description;

        /**
         * With this constructor the description stays null, so the marker gets no snippet.
         */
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
     * Label and icon of one app in the share grid, kept in items at the same index as its
     * ResolveInfo in filteredActivities.
     */
    private class ShareItem {
        public final String title;
        public final Drawable icon;

        ShareItem(String title, Drawable icon) {
            this.title = title;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }
    }

    /**
     * Shares a link preview through the SDK dialog, and only when that dialog can show link
     * content. Title, description and a cover image come from chosenPost, and the content URL is
     * the share URL taken from the intent's EXTRA_TEXT.
     */
    private void shareOnFacebook(Intent intent) {
        Log.println(Log.ASSERT, getClass().getSimpleName(), "Inside com.facebook.katana share intent");
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            String title = chosenPost.getTitle();
            String description = chosenPost.getDescription();
            // Without a cover, the image URL is parsed from an empty string.
            String imageUrl = "";
            if (chosenPost != null && chosenPost.getCover() != null) {
                imageUrl = chosenPost.getCover().getUrl("400X.jpg");
            }
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setImageUrl(Uri.parse(imageUrl))
                    .setContentUrl(Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT)))
                    .build();

            shareDialog.show(linkContent);
        }
    }

}
