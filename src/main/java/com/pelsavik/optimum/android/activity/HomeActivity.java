package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.fragment.GallerySlideshowFragment;
import com.pelsavik.optimum.android.fragment.MenuFragment;
import com.pelsavik.optimum.android.fragment.SplashFragment;
import com.pelsavik.optimum.android.helper.ClickCapturerLayout;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.vertical.HomeGalleryConfiguration;

import org.json.JSONObject;

/**
 * Drives the home screen of the drawer-based activity: it shows a custom title view, and on every
 * start where the application menu is loaded, it builds the home content fragment from the menu
 * payload and the drawer's MenuFragment. A ClickCapturerLayout over the content opens the drawer
 * when clicked; whether it intercepts clicks is taken from the home gallery configuration. The
 * content fragment is kept in a field so it can be put into the saved state.
 */
public class HomeActivity extends WithMenuActivity {

    private Fragment contentFragment;

    @Override
    protected int getContentViewResource() {
        // Supplies the layout resource the base class asks for.
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Shows the custom view and the up button; other display options, such as the default
        // title, are switched off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setCustomView(R.layout.home_title_layout);

    }

    @Override
    protected void onStart() {
        super.onStart();

        MenuEntry appMenu = OptimumApplication.getInstance().getAppMenu();
        // With no menu loaded, no fragments are created and the click capturer gets no listener.
        if (appMenu != null) {
            createContentFragment(appMenu.getPayload());
            createMenuFragment();
            ClickCapturerLayout clickCapturer = (ClickCapturerLayout) findViewById(R.id.home_click_capture_layout);
            final HomeActivity activity = this;
            clickCapturer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openDrawer();
                }
            });
            HomeGalleryConfiguration galleryConfig = OptimumApplication.getInstance().getHomeGalleryConfiguration();
            clickCapturer.setInterceptClick(galleryConfig.openDrawerOnClick());
        }

        // A toast marks a development setup whenever the proxy returns a non-null SHA-1 debug
        // value.
        if (OptimumApplication.getInstance() != null && OptimumApplication.getInstance().getOptimumProxy() != null && OptimumApplication.getInstance().getOptimumProxy().getSHA1Debug() != null) {
            OptimumApplication.getInstance().showToast("Development enviroment");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contentFragment != null) {
            // The fragment is stored under the key "home_activity_home_content" with the fragment
            // manager.
            getSupportFragmentManager().putFragment(outState, "home_activity_home_content", contentFragment);
        }
    }

    private void createContentFragment(JSONObject payload) {
        // A missing payload or homepage object is treated as empty, so the defaults below apply.
        if (payload == null) {
            payload = new JSONObject();
        }
        JSONObject homepage = payload.optJSONObject("homepage");
        if (homepage == null) {
            homepage = new JSONObject();
        }
        // The type defaults to "empty" and the gallery code to "home".
        String contentType = homepage.optString("type", "empty");
        String galleryCode = homepage.optString("gallery_code", "home");

        contentFragment = new SplashFragment();

        // Only "slideshow" replaces the splash fragment; {"homepage":{"type":"slideshow"}} gives a
        // gallery with code "home", while any other type, including "empty", keeps the
        // SplashFragment.
        switch (contentType) {
            case "slideshow":
                HomeGalleryConfiguration galleryConfig = OptimumApplication.getInstance().getHomeGalleryConfiguration();
                contentFragment = GallerySlideshowFragment.createInstance(galleryCode, galleryConfig, homepage);
                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_content, contentFragment);
        fragmentTransaction.commit();
    }

    public void openDrawer() {
        // Gravity.LEFT | Gravity.START covers both layout directions, and the drawer is opened
        // only when it is not already open.
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT | Gravity.START)) {
            drawerLayout.openDrawer(Gravity.LEFT | Gravity.START);
        }
    }

    protected void createMenuFragment() {
        MenuFragment fragment = new MenuFragment();
        final HomeActivity activity = this;
        fragment.setOnItemClickCallback(new MenuFragment.ItemClickCallback() {
            @Override
            public void call(MenuEntry entry) {
                // Picking any menu entry closes the drawers.
                activity.closeAllDrawers();
            }
        });
        fragment.setRoot(OptimumApplication.getInstance().getAppMenu());

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.replace(R.id.menu_fragment, fragment);
        transaction.commit();
    }
}
