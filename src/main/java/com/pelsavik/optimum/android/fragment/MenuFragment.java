/*
 * Shows a navigation menu built from a root MenuEntry and opens the destination chosen for a
 * tapped row. buildMenu turns each direct child of the root into a TagHashMap row for a
 * SectionedListAdapter and sets its icon, badge, divider and play/pause keys. A tapped row goes
 * through itemClicked, which may first show an alert, and then to doItemClicked, which picks a
 * branch by MenuType and starts the matching activity, sometimes only after a login check. The
 * fragment also binds to AudioStreamService and registers itself as the service's caller, so
 * onEvent can swap the play/pause icon on the "radio" row. The build needs both a root (setRoot)
 * and the list view (onCreateView); whichever of the two runs second performs it.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelsavik.android.Callback;
import com.pelsavik.android.MapUtils;
import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.SettingsActivity;
import com.pelsavik.optimum.android.activity.WebViewActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.AlpineIntent;
import com.pelsavik.optimum.android.events.CalendarIntent;
import com.pelsavik.optimum.android.events.FidelityIntent;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.events.NotificheIntent;
import com.pelsavik.optimum.android.events.ParkingIntent;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.events.SecondaryMenuIntent;
import com.pelsavik.optimum.android.events.WishListIntent;
import com.pelsavik.optimum.android.events.ecommerce.ECommerceIntent;
import com.pelsavik.optimum.android.events.ecommerce.MyOrdersIntent;
import com.pelsavik.optimum.android.helper.menu.MenuContent;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.helper.menu.MenuType;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.services.AudioStreamService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Gets AudioStreamService events through onEvent once the service connection passes this fragment
 * to setCaller.
 */
public class MenuFragment extends Fragment implements AudioStreamService.Callback {
    /**
     * Lets the host react to clicks. doItemClicked calls it in most branches before starting its
     * own activity, and for CUSTOM_CLICK_BEHAVIOUR the call is the only action taken.
     */
    public interface ItemClickCallback {
        public void call(MenuEntry menuEntry);
    }

    /**
     * Refers to the fragment from inside anonymous classes, where this would mean the inner class;
     * it is passed to the service as its caller.
     */
    private final MenuFragment me = this;
    private HomeActivity home;

    /**
     * Only the direct children of this entry become rows; entries with children of their own open
     * a separate screen through SecondaryMenuIntent.
     */
    private MenuEntry menuRoot;
    private View loader;
    private SectionedListAdapter<MenuEntry> adapter;
    private ListView listView;
    private ItemClickCallback onItemClickCallback;
    /**
     * Adapter positions collected during each build and applied on the UI thread at the end of it;
     * both lists are cleared at the start of every rebuild.
     */
    private ArrayList<Integer> highlightedPositions = new ArrayList<>();
    private ArrayList<Integer> reversedPositions = new ArrayList<>();

    /**
     * The entry whose code is "radio". It is set during the build and on click, and onEvent uses
     * it to find that row by identity.
     */
    private MenuEntry mediaMenuEntry;
    private AudioStreamService audioStreamService;

    /**
     * Builds right away if the view already exists; otherwise buildMenu returns early and
     * onCreateView does the build later.
     */
    public void setRoot(MenuEntry root) {
        this.menuRoot = root;
        this.buildMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds through the application context, the same context onDestroy unbinds from;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent intent = new Intent(getActivity().getApplicationContext(), AudioStreamService.class);
        getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * When connected, sends the volume keys to the music stream and gives the service this
     * fragment, so its play/pause events reach onEvent.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Cast the IBinder and get the service instance
            AudioStreamService.LocalBinder binder = (AudioStreamService.LocalBinder) service;

            // The cast holds only if the service returns its LocalBinder; the instance is kept in
            // a local variable and not stored on the fragment.
            AudioStreamService streamService = binder.getServiceInstance();
            streamService.setCaller(me);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE); // Return to original state.
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        listView = (ListView) view.findViewById(R.id.menu_list);
        // initAdapter later replaces this with CHOICE_MODE_MULTIPLE, so several highlighted rows
        // can stay checked at the same time.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        loader = view.findViewById(R.id.menu_loader);
        // The loader stays visible until buildMenu's final UI-thread step hides it, so it keeps
        // showing while no root has been set.
        loader.setVisibility(View.VISIBLE);

        initAdapter();

        // Builds only if setRoot has already given a root.
        this.buildMenu();

        return view;
    }

    /**
     * Optional; doItemClicked checks it for null before each call.
     */
    public void setOnItemClickCallback(ItemClickCallback onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    private void initAdapter() {
        this.listView.setClickable(true);
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        // Keys and view ids are paired by index, for example "badge" goes to menu_list_item_badge,
        // so the two arrays must stay the same length and order.
        this.adapter = new SectionedListAdapter<>(
            getActivity(),
            R.layout.menu_list_item,
            new String[]{"title", "subtitle", "footer", "badge"},
            new int[]{R.id.menu_list_item_title, R.id.menu_list_item_subtitle, R.id.menu_list_item_footer, R.id.menu_list_item_badge}
        );
        // These keys hold drawable resource ids stored as strings, which is how buildMenu and
        // showRightMediaButton fill them.
        this.adapter.useImages(new String[]{"icon_res", "play", "pause"}, new int[]{R.id.menu_list_item_icon, R.id.menu_list_item_play, R.id.menu_list_item_pause}, true);
        OptimumApplication.getInstance().getOptimumProxy();
        // Rows with an image_url value load a remote image through the proxy's image loader.
        this.adapter.useImages(new String[]{"image_url"}, new int[]{R.id.menu_list_item_image}, OptimumProxy.getInstance().getImageLoader());
        // Only the local icon gets tinted, with a colour state list, so its colour can follow the
        // row's state, such as checked.
        this.adapter.setImageTints(MapUtils.asMap(
            MapUtils.entry("icon_res", this.getResources().getColorStateList(R.color.menu_list_item_icon_color_selector))
        ));
        // Chooses the layout from each row's "type" value: SPACER and CREDITS rows get their own
        // layouts, and every other type uses menu_list_item.
        this.adapter.setLayoutMap("type", MapUtils.asMap(
            MapUtils.entry(MenuType.SPACER.toValue(), R.layout.menu_list_item_spacer),
            MapUtils.entry(MenuType.CREDITS.toValue(), R.layout.menu_list_item_credits)
        ));
        // Each listed view is hidden when its key is null. buildMenu relies on this for the
        // dividers: "" shows a bottom row and null hides it.
        this.adapter.hideOnNullValues(
            new String[]{"subtitle", "footer", "icon_res", "image_url", "full_bottom_row", "partial_bottom_row", "badge", "play", "pause"},
            new int[]{R.id.menu_list_item_subtitle, R.id.menu_list_item_footer, R.id.menu_list_item_icon, R.id.menu_list_item_image, R.id.menu_list_item_full_bottom_row, R.id.menu_list_item_partial_bottom_row, R.id.menu_list_item_badge, R.id.menu_list_item_play, R.id.menu_list_item_pause}
        );

        // Clicks are handled through the adapter's listener, which hands over the whole row map so
        // the MenuEntry tag can be read.
        this.adapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener<MenuEntry>() {
            @Override
            public void onClick(ViewGroup parent, View view, TagHashMap<MenuEntry> item, int position) {
                itemClicked(item);
            }
        });

        this.listView.setAdapter(this.adapter);
    }

    /**
     * Ignores rows without a tag. When the entry has an alert, doItemClicked runs only from the
     * alert's callback, so whether it runs depends on showMenuAlert.
     */
    private void itemClicked(final TagHashMap<MenuEntry> item) {
        final MenuEntry menuEntry = item.getTag();

        if (menuEntry != null) {
            if (menuEntry.getAlert() != null) {
                OptimumApplication.getInstance().showMenuAlert(this.getActivity(), menuEntry.getAlert(), new Callback<Void>() {
                    @Override
                    public void call(Void value) {
                        doItemClicked(menuEntry);
                    }
                });
            } else doItemClicked(menuEntry);
        }
    }

    /**
     * Dispatches on the entry type. Any entry with null content stops in the first branch, so
     * every later branch, even SETTINGS or EXTERNAL_LINK, is reached only when getContent is
     * non-null.
     */
    private void doItemClicked(final MenuEntry menuEntry) {
        MenuContent menuContent = menuEntry.getContent();

        // With null content, only CREDITS does anything; every other type is silently ignored, and
        // the callback is not called.
        if (menuContent == null) {
            if (menuEntry.getType() == MenuType.CREDITS) {
                if (this.onItemClickCallback != null)
                    this.onItemClickCallback.call(menuEntry);

                String credits_url = this.getResources().getString(R.string.credits_url);
                // An empty credits_url resource turns the credits row into a callback-only action
                // with no browser launch.
                if (credits_url == null || credits_url.isEmpty()) return;

                // Puts the app name, with spaces turned into hyphens, into the URL's format
                // placeholder; for example, "My App" becomes "My-App".
                credits_url = String.format(credits_url, this.getResources().getString(R.string.app_name).replace(" ", "-"));

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(credits_url));
                startActivity(browserIntent);
            }
        } else if (MenuType.hasPostContent(menuEntry.getType())) {
            // Post-content types need a URL or posts. Without either, nothing happens and the
            // callback is not called.
            if (menuContent.getUrl() != null || menuContent.hasPosts()) {
                // Call event
                if (this.onItemClickCallback != null)
                    this.onItemClickCallback.call(menuEntry);

                // Asks for login only when the required params include subscriber_id or
                // session_token. The last PostContentIntent argument is true on this path and
                // false in the else branch.
                if (menuEntry.getParamsRequired().size() > 0 && (menuEntry.getParamsRequired().contains("subscriber_id") || menuEntry.getParamsRequired().contains("session_token"))) {
                    if (Subscriber.getInstance().isLogged()) {
                        PostContentIntent intent_post = new PostContentIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getType(), menuEntry.getPayload(), menuContent.getUrl(), menuContent.getPosts(), true);
                        getActivity().startActivity(intent_post);
                    } else {
                        // When not logged in, the login screen opens in place of the content, and
                        // nothing here reopens the content afterwards.
                        LoginActivityIntent intent = new LoginActivityIntent(this.getActivity());
                        this.getActivity().startActivity(intent);
                    }
                } else {
                    PostContentIntent intent_post = new PostContentIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getType(), menuEntry.getPayload(), menuContent.getUrl(), menuContent.getPosts(), false);
                    getActivity().startActivity(intent_post);
                }
            }
        } else if (menuEntry.getType() == MenuType.ELENCO_SEDI) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            if (menuEntry.getParamsRequired().size() > 0 && (menuEntry.getParamsRequired().contains("subscriber_id") || menuEntry.getParamsRequired().contains("session_token"))) {
                if (Subscriber.getInstance().isLogged()) {
                    PostContentIntent intent_post = new PostContentIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getType(), menuEntry.getPayload(), menuContent.getUrl(), menuContent.getPosts(), true);
                    getActivity().startActivity(intent_post);
                } else {
                    LoginActivityIntent intent = new LoginActivityIntent(this.getActivity());
                    this.getActivity().startActivity(intent);
                }
            } else {
                PostContentIntent intent_post = new PostContentIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getType(), menuEntry.getPayload(), menuContent.getUrl(), menuContent.getPosts(), false);
                getActivity().startActivity(intent_post);
            }
        } else if (menuEntry.getType() == MenuType.WISHLIST) {
            // The target class name comes from a string resource. Starting the activity can
            // therefore fail with ActivityNotFoundException, which is caught below.
            WishListIntent i = new WishListIntent(this.getActivity(), getResources().getString(R.string.activity_wishlist_classname), menuEntry.getTitle());
            // Call event
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            try {
                this.getActivity().startActivity(i);
            } catch (ActivityNotFoundException e) {
                // Looks for the first stack frame that belongs to this class so the log can name
                // its method and source position; if no frame matches, the full exception is
                // logged.
                StackTraceElement currentFrame = null;

                for (StackTraceElement e1 : e.getStackTrace()) {
                    if (e1.getClassName().equals(this.getClass().getName())) {
                        currentFrame = e1;
                        break;
                    }
                }

                if (currentFrame == null) {
                    Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                    return;
                }

                Log.e(this.getClass().getSimpleName(), String.format("%s [%d]: %s", currentFrame.getMethodName(), currentFrame.getLineNumber(), e.getMessage()));
            }
        } else if (menuEntry.getType() == MenuType.ELENCO_PARCHEGGI) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            // Parking gets the entry's allowed payment methods and needs no login.
            ParkingIntent intent = new ParkingIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getParkingAllowedPayments());
            startActivity(intent);
        } else if (menuEntry.getType() == MenuType.SETTINGS) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        } else if (menuEntry.getType() == MenuType.FIDELITY) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            // Check if user is logged
            if (Subscriber.getInstance().isLogged()) {
                // The fidelity screen class is also named by a string resource, and it opens only
                // for a logged-in subscriber.
                FidelityIntent intent = new FidelityIntent(this.getActivity(), menuEntry.getTitle(), getResources().getString(R.string.activity_fidelity_classname));
                getActivity().startActivity(intent);
            } else {
                LoginActivityIntent intent = new LoginActivityIntent(this.getActivity());
                this.getActivity().startActivity(intent);
            }
        } else if (menuEntry.getType() == MenuType.EMPTY) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            // A "radio" entry toggles the stream, an entry with children opens a secondary menu
            // from its JSON, and any other EMPTY entry does nothing past the callback.
            if ("radio".equalsIgnoreCase(menuEntry.getCode())) {

                // Remember the tapped entry so the service's later SHOW_PLAY or SHOW_PAUSE event
                // updates this row.
                mediaMenuEntry = menuEntry;

                handleAudioStreamService();
            } else if (menuEntry.getChildren().size() > 0) {
                SecondaryMenuIntent intent = new SecondaryMenuIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getJson());
                getActivity().startActivity(intent);
            }
        } else if (menuEntry.getType() == MenuType.CUSTOM_CLICK_BEHAVIOUR) {
            // Call event
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);
        } else if (menuEntry.getType() == MenuType.ASSET) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            if (menuEntry.getPayload() != null) {
                // optString falls back to "", so a payload without "url" opens nothing.
                String url = menuEntry.getPayload().optString("url", "");

                if (!url.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        } else if (menuEntry.getType() == MenuType.EXTERNAL_LINK) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            JSONObject payload = menuEntry.getPayload();

            if (payload != null) {
                JSONObject externalLink = payload.optJSONObject("externalLink");

                if (externalLink != null) {
                    String linkUrl = externalLink.optString("link", "");
                    // Only the value 1 counts as true; a missing key reads as 0 and so as false.
                    boolean inlineOpening = (externalLink.optInt("inlineOpening") == 1) ? true : false;
                    boolean dontResizePage = (externalLink.optInt("dontResizePage") == 1) ? true : false;

                    if (linkUrl != null && !linkUrl.isEmpty()) {
                        // An inline link opens in the app's WebViewActivity with the entry title;
                        // otherwise the system handles the URL through ACTION_VIEW.
                        if (inlineOpening) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra(WebViewActivity.EXTRA_TITLE, menuEntry.getTitle());
                            intent.putExtra(WebViewActivity.EXTRA_URL, linkUrl);
                            startActivity(intent);
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));

                            startActivity(browserIntent);
                        }
                    }
                }
            }
        } else if (menuEntry.getType() == MenuType.ECOMMERCE) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            ECommerceIntent intent = new ECommerceIntent(getActivity(), menuEntry.getTitle(), menuEntry);
            getActivity().startActivity(intent);
        } else if (menuEntry.getType() == MenuType.CALENDAR_LIST) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            // The calendar gets the whole entry JSON and opens only for a logged-in subscriber.
            if (Subscriber.getInstance().isLogged()) {
                CalendarIntent intent = new CalendarIntent(this.getActivity(), menuEntry.getTitle(), menuEntry.getJson());
                getActivity().startActivity(intent);
            } else {
                LoginActivityIntent intent = new LoginActivityIntent(this.getActivity());
                this.getActivity().startActivity(intent);
            }
        } else if (menuEntry.getType() == MenuType.NOTIFICHE) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            NotificheIntent intent = new NotificheIntent(this.getActivity(), menuEntry.getTitle());
            getActivity().startActivity(intent);
        } else if (menuEntry.getType() == MenuType.ORDER_LIST) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            if (Subscriber.getInstance().isLogged()) {
                // Opens the order list with no extra arguments, again only after the login check.
                MyOrdersIntent intent = new MyOrdersIntent(me.getActivity(), null, null);
                getActivity().startActivity(intent);
            } else {
                LoginActivityIntent intent = new LoginActivityIntent(this.getActivity());
                this.getActivity().startActivity(intent);
            }
        } else if (menuEntry.getType() == MenuType.ALPINE) {
            if (this.onItemClickCallback != null)
                this.onItemClickCallback.call(menuEntry);

            // The URL falls back to "" both when there is no payload and, through optString, when
            // the payload has no "url".
            AlpineIntent intent = new AlpineIntent(
                this.getActivity(),
                getResources().getString(R.string.activity_alpine_classname),
                menuEntry.getTitle(),
                menuEntry.getPayload() != null ? menuEntry.getPayload().optString("url") : ""
            );
            getActivity().startActivity(intent);
        }
    }

    /**
     * Returns until both a root and the list view exist. runOnUiThread runs at once on the UI
     * thread and posts otherwise, while the adapter itself is filled on the calling thread.
     */
    private void buildMenu() {
        if (this.menuRoot == null || listView == null) return;

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.VISIBLE);
            }
        });

        // Clearing first makes a repeat call replace all rows instead of appending to them.
        this.adapter.clear();
        this.highlightedPositions.clear();
        this.reversedPositions.clear();

        TagHashMap<MenuEntry> listEntry;
        TagHashMap<MenuEntry> lastListEntry = null, prevListEntry = null;
        int drawable;
        ArrayList<MenuEntry> chidlren = this.menuRoot.getChildren();
        // Children whose code is listed in this resource array get no row at all, so they also
        // have no effect on the dividers.
        List<String> skippingMenus = Arrays.asList(this.getResources().getStringArray(R.array.menu_skipping_nodes));

        for (MenuEntry child : chidlren) {
            if (skippingMenus.contains(child.getCode())) continue;

            listEntry = new TagHashMap<>();
            listEntry.setTag(child);
            listEntry.put("title", child.getTitle());
            listEntry.put("subtitle", child.getSubTitle());
            listEntry.put("footer", child.getFooter());
            // Placeholders default to hidden, except partial_bottom_row, which is "" so each row
            // shows the short divider unless changed below.
            listEntry.put("icon_res", null);
            listEntry.put("image_url", null);
            listEntry.put("full_bottom_row", null);
            listEntry.put("partial_bottom_row", "");

            String badge = null;

            // Takes the value of the last "_reserved_percent" tag, because the loop keeps going
            // after a match; with tags 10 then 20 the badge is "20". Each tag needs at least two
            // elements.
            if (child.getTags() != null) {
                for (String[] tag : child.getTags()) {
                    if (tag[0].equalsIgnoreCase("_reserved_percent")) badge = tag[1];
                }
            }

            listEntry.put("badge", badge);

            // A local icon wins over an image URL. The icon name maps to drawable "o_" plus the
            // name, so "home" looks up o_home. An id of 0 means the drawable is missing: it is
            // logged, and the image URL is not used in its place.
            if (!child.getIcon().equals("")) {
                drawable = this.getResources().getIdentifier(String.format("o_%s", child.getIcon()), "drawable", this.getActivity().getPackageName());

                if (drawable > 0) {
                    listEntry.put("icon_res", String.valueOf(drawable));
                } else Log.e(this.getClass().getSimpleName(), String.format("Icon resource not found for \"%s\" in node \"%s\"", child.getIcon(), child.getTitle()));
            } else if (!child.getImageUrl().equals("")) {
                listEntry.put("image_url", child.getImageUrl());
            }

            // The adapter's layout map reads this key to choose the SPACER or CREDITS layout.
            listEntry.put("type", child.getType().toValue());

            // Header, highlighted and reversed rows get the full divider. The row before them also
            // gets one unless it is a header, so the special row is set apart on both sides; for
            // rows A then header H, both A and H end with full dividers.
            if (MenuType.isHeader(child.getType()) || child.isHighlighted() || child.isRevesed()) {
                listEntry.put("full_bottom_row", "");
                listEntry.put("partial_bottom_row", null);

                if (prevListEntry != null) {
                    if ( !MenuType.isHeader(prevListEntry.getTag().getType()) ) {
                        prevListEntry.put("full_bottom_row", "");
                        prevListEntry.put("partial_bottom_row", null);
                    }
                }
            }

            // Both media buttons start hidden; only the radio row gets one, picked from the
            // app-wide playing state: play when idle, pause while playing.
            listEntry.put("play", null);
            listEntry.put("pause", null);

            if (child.getCode() != null) {
                if (child.getCode().equalsIgnoreCase("radio")) {
                    // Refreshed on every build so onEvent matches the row object that is currently
                    // in the adapter.
                    mediaMenuEntry = child;

                    if (!OptimumApplication.getInstance().isAudioServicePlaying()) {
                        drawable = this.getResources().getIdentifier("ic_menu_play", "drawable", this.getActivity().getPackageName());

                        if (drawable > 0) {
                            listEntry.put("play", String.valueOf(drawable));
                        }
                    } else {
                        drawable = this.getResources().getIdentifier("ic_menu_pause", "drawable", this.getActivity().getPackageName());

                        if (drawable > 0) {
                            listEntry.put("pause", String.valueOf(drawable));
                        }
                    }
                }
            }

            this.adapter.add(listEntry);
            
            // The position is read after add so it is the adapter's own index for this row.
            if (child.isHighlighted()) {
                this.highlightedPositions.add(this.adapter.getPosition(listEntry));
            }

            if (child.isRevesed()) {
                this.reversedPositions.add(this.adapter.getPosition(listEntry));
            }

            prevListEntry = listEntry;
            lastListEntry = listEntry;
        }

        // The final row always ends with the full divider, whatever its type.
        if (lastListEntry != null) {
            lastListEntry.put("full_bottom_row", "");
            lastListEntry.put("partial_bottom_row", null);
        }

        // Checks every highlighted row, then calls setSelection for each reversed row, so when
        // there are several, the last reversed row decides where the list ends up. Only then is
        // the loader hidden.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();

                for (Integer position : highlightedPositions) {
                    listView.setItemChecked(position, true);
                }

                for (Integer position : reversedPositions) {
                    listView.setSelection(position);
                }

                loader.setVisibility(View.GONE);
            }
        });
    }

    private void handleAudioStreamService() {
        playOrPauseStreamService();
    }

    /**
     * Matches the row by object identity. play true shows the play icon and false shows the pause
     * icon. If the entry is null or no longer among the adapter's rows, nothing changes.
     */
    private void showRightMediaButton(MenuEntry menuEntryAsTag, boolean play) {

        for (TagHashMap<MenuEntry> item : this.adapter.getItems()) {
            if (item.getTag() == menuEntryAsTag) {

                if (play) {

                    Log.e(this.getClass().getSimpleName(), "Pause/Stop");

                    int drawable = this.getResources().getIdentifier("ic_menu_play", "drawable", this.getActivity().getPackageName());

                    if (drawable > 0) {
                        item.put("play", String.valueOf(drawable));
                    }

                    item.put("pause", null);

                } else {
                    Log.e(this.getClass().getSimpleName(), "Play");

                    int drawable = this.getResources().getIdentifier("ic_menu_pause", "drawable", this.getActivity().getPackageName());

                    if (drawable > 0) {
                        item.put("pause", String.valueOf(drawable));
                    }

                    item.put("play", null);
                }

                // The row map is changed first and the list is refreshed on the UI thread, since
                // service events may come from another thread.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Toggles based on the app-wide playing flag by sending a PLAY or PAUSE action to the service;
     * the icon swap comes back later through onEvent and not from here.
     */
    private void playOrPauseStreamService() {
        Intent intentService;

        if (!OptimumApplication.getInstance().isAudioServicePlaying()) {
            intentService = new Intent(me.getActivity().getApplicationContext(), AudioStreamService.class);
            intentService.setAction("com.pelsavik.optimum.android.ACTION_STREAM_PLAY");
            this.me.getActivity().getApplicationContext().startService(intentService);
        } else {
            intentService = new Intent(me.getActivity(), AudioStreamService.class);
            intentService.setAction("com.pelsavik.optimum.android.ACTION_STREAM_PAUSE");
            this.me.getActivity().getApplicationContext().startService(intentService);
        }
    }

    @Override
    public void onEvent(AudioStreamService.Events event) {
        // The service can call after the fragment is detached, when getActivity would return null
        // and the resource lookups would fail.
        if (!this.isAdded()) return;

        // Events other than SHOW_PLAY and SHOW_PAUSE are ignored.
        switch (event) {
            case SHOW_PLAY:
                showRightMediaButton(mediaMenuEntry, true);
                break;

            case SHOW_PAUSE:
                showRightMediaButton(mediaMenuEntry, false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds from the same application context used for binding in onCreate, before the
        // fragment's own teardown.
        getActivity().getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }
}
