/*
 * Base activity that inflates the layout from getContentViewResource, searches the view tree for a
 * DrawerLayout and, if one exists, wires its listener. With usesDrawerToggle set, an
 * ActionBarDrawerToggle animates the hamburger icon, except for drawers whose gravity is listed by
 * getUnhandleNavigationIconGravityList; otherwise a plain listener is installed. Either way open
 * and close events reach the whenDrawerOpen and whenDrawerClosed hooks. The toggle is synced in
 * onPostCreate and kept in step on configuration changes and menu clicks, and the drawer helpers
 * do nothing without a DrawerLayout.
 */
package com.pelsavik.optimum.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class checks the layout set in onCreate and inits the DrawerLayout instance.
 */
public abstract class DrawerCheckActivity extends AppCompatActivity {

    /**
     * Cache of each drawer view's layout gravity, filled by readViewGravity, so layout params are
     * read once per view.
     */
    protected HashMap<View, Integer> gravityViewMap = new HashMap<View, Integer>();
    protected DrawerLayout drawerLayout;
    /**
     * Null when there is no DrawerLayout or usesDrawerToggle is false; each method that uses it
     * checks for null first.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Read in initDrawerLayout during onCreate, so a subclass must set it before then, for example
     * in a field initializer or before calling super.onCreate.
     */
    protected boolean usesDrawerToggle = true;

    /**
     * Gravities whose drawers should not move the hamburger icon; the empty default lets all
     * drawers do so. Values are compared as equal Integers against the raw layout gravity, so
     * returning Gravity.END matches only drawers declared with exactly that gravity.
     */
    protected Integer[] getUnhandleNavigationIconGravityList() {
        return new Integer[]{};
    }

    /**
     * Returns the view itself if it matches; otherwise it checks every direct child of a ViewGroup
     * first, then searches each child's subtree in order. A match among the direct children
     * therefore wins over a deeper one under an earlier sibling; null means none was found.
     */
    private Object findViewByClass(View view, Class searching) {
        Object found = view;
        if (!searching.isInstance(view)) {
            found = null;
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View childView = vg.getChildAt(i);
                    if (searching.isInstance(childView)) {
                        found = childView;
                        break;
                    }
                }
                if (found == null) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View childView = vg.getChildAt(i);
                        found = findViewByClass(childView, searching);
                        if (found != null) break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Gravity is cached per view only for DrawerLayout.LayoutParams; views with other params
     * return null, are not cached and are checked again on each call.
     */
    protected Integer readViewGravity(View view) {
        Integer gravity = null;
        if (!gravityViewMap.containsKey(view)) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof DrawerLayout.LayoutParams) {
                gravity = ((DrawerLayout.LayoutParams) layoutParams).gravity;
                gravityViewMap.put(view, gravity);
            }
        } else {
            gravity = gravityViewMap.get(view);
        }
        return gravity;
    }

    /**
     * Stores the layout for the drawer helpers, then installs exactly one drawer listener
     * depending on usesDrawerToggle.
     */
    private void initDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        if (drawerLayout != null) {
            /**
             * Attach a toggle to the side drawer. (Hamburger menu)
             */
            if (usesDrawerToggle) {
                // In toggle mode the drawer is explicitly unlocked; in the other mode its lock
                // mode is left as the layout set it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                final DrawerCheckActivity activity = this;
                actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // The list is fetched on every event, so a subclass may change it at
                        // runtime; an empty list skips the gravity lookup.
                        boolean propagate = true;
                        List<Integer> unhandleNavigationIconGravityList = Arrays.asList(activity.getUnhandleNavigationIconGravityList());
                        if (unhandleNavigationIconGravityList.size() > 0) {
                            Integer currGravity = readViewGravity(drawerView);
                            if (unhandleNavigationIconGravityList.contains(currGravity)) {
                                // if contains the currGravity, return without call super.
                                propagate = false;
                            }
                        }
                        if (propagate) {
                            super.onDrawerSlide(drawerView, slideOffset);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        boolean propagate = true;
                        List<Integer> unhandleNavigationIconGravityList = Arrays.asList(activity.getUnhandleNavigationIconGravityList());
                        if (unhandleNavigationIconGravityList.size() > 0) {
                            Integer currGravity = readViewGravity(drawerView);
                            if (unhandleNavigationIconGravityList.contains(currGravity)) {
                                // if contains the currGravity, return without call super.
                                propagate = false;
                            }
                        }
                        if (propagate) {
                            super.onDrawerClosed(drawerView);
                        }

                        /**
                         * Call the whenDrawerClosed function which can be implemented
                         * by the children activities.
                         */
                        activity.whenDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        boolean propagate = true;
                        List<Integer> unhandleNavigationIconGravityList = Arrays.asList(activity.getUnhandleNavigationIconGravityList());
                        if (unhandleNavigationIconGravityList.size() > 0) {
                            Integer currGravity = readViewGravity(drawerView);
                            if (unhandleNavigationIconGravityList.contains(currGravity)) {
                                // if contains the currGravity, return without call super.
                                propagate = false;
                            }
                        }
                        if (propagate) {
                            super.onDrawerOpened(drawerView);
                        }

                        /**
                         * Call the whenDrawerOpen function which can be implemented
                         * by the children activities.
                         */
                        activity.whenDrawerOpen(drawerView);
                    }
                };
                // The toggle is the drawer's only listener, so its overridden callbacks are the
                // only place the hooks run in this mode.
                drawerLayout.setDrawerListener(actionBarDrawerToggle);
            } else {

                final DrawerCheckActivity activity = this;
                // Without the toggle there is no icon to animate; this listener only forwards open
                // and close to the hooks.
                drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        /**
                         * Call the whenDrawerOpen function which can be implemented
                         * by the children activities.
                         */
                        activity.whenDrawerOpen(drawerView);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        /**
                         * Call the whenDrawerClosed function which can be implemented
                         * by the children activities.
                         */
                        activity.whenDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });

            }

            // The up indicator and home button are enabled only with both a DrawerLayout and an
            // action bar, so the home item reaches onOptionsItemSelected and the toggle.
            if (getSupportActionBar() != null) {
                /**
                 * Show the drawer hamburger.
                 */
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                /**
                 * Force activate the button present on action bar.
                 */
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResource());
        // Searching from the decor view finds the DrawerLayout wherever it sits in the content
        // layout; without one, the activity runs with no drawer.
        DrawerLayout drawerLayout = (DrawerLayout) findViewByClass(getWindow().getDecorView(), DrawerLayout.class);
        if (drawerLayout != null) {
            initDrawerLayout(drawerLayout);
        }
    }

    protected abstract int getContentViewResource();

    /**
     * Called during onPostCreate to trigger the Side Bar Button Animation (Hamburger)
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after any instance state restore, so syncing here makes the icon match
        // a drawer that was left open.
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.syncState();
    }

    /**
     * Called when the configuration is changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Handle menu item click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (actionBarDrawerToggle != null) {
            // The toggle consumes the home item to open or close the drawer; every other item
            // falls through to the superclass.
            if (actionBarDrawerToggle.onOptionsItemSelected(item))
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This and the other drawer helpers are no-ops, or return false, when the layout has no
     * DrawerLayout.
     */
    public void closeAllDrawers() {
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }

    public void openDrawer(int gravity) {
        if (drawerLayout != null)
            drawerLayout.openDrawer(gravity);
    }

    public void closeDrawer(int gravity) {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(gravity);
    }

    public boolean isDrawerOpen(int gravity) {
        if (drawerLayout != null) {
            return drawerLayout.isDrawerOpen(gravity);
        }
        return false;
    }

    /**
     * Called after the toggle has handled the event, or straight from the plain listener; empty by
     * default.
     */
    protected void whenDrawerOpen(View drawerView) {
    }

    /**
     * Same calling rules as whenDrawerOpen, for the close event.
     */
    protected void whenDrawerClosed(View drawerView) {
    }
}
