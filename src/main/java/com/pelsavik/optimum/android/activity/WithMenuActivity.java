/*
 * Abstract base for drawer screens that host a MenuFragment. After super.onCreate it finds the
 * fragment in the layout, makes a menu tap close all drawers, and loads the application menu as
 * the fragment's root. Back closes an open drawer before doing anything else.
 */
package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.view.Gravity;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.fragment.MenuFragment;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;

public abstract class WithMenuActivity extends DrawerCheckActivity {

    /**
     * Subclasses can override this id to place the menu fragment in another container.
     */
    protected int getMenuViewResource() {
        return R.id.menu_fragment;
    }
    protected MenuFragment getMenuFragment() {
        // Returns null when the layout has no fragment with that id; onCreate then skips the menu
        // wiring.
        MenuFragment res = (MenuFragment) getSupportFragmentManager().findFragmentById(getMenuViewResource());
        return res;
    }

    protected MenuEntry getMenuRoot() {
        return OptimumApplication.getInstance().getAppMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MenuFragment menu = getMenuFragment();
        if(menu != null) {
            final WithMenuActivity that = this;

            menu.setOnItemClickCallback(new MenuFragment.ItemClickCallback() {
                @Override
                public void call(MenuEntry menuEntry) {
                    that.closeAllDrawers();
                }
            });

            menu.setRoot(getMenuRoot());
        }
    }

    @Override
    public void onBackPressed() {
        // The start drawer is checked first, then the end drawer; only when both are closed does
        // back reach the default handling.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

}
