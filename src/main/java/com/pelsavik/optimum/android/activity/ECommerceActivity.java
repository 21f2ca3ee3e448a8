/*
 * Hosts a shop screen made of three fragments: a category menu, a filter panel shown in the end
 * drawer, and a product list in the main container. onCreate stops early when the application, its
 * ecommerce manager or a required login is missing. Otherwise it finds or creates each fragment,
 * wires the menu and filter callbacks, and pushes the current category, features and sort into
 * them. After that, user input flows back through this activity: menu picks go through
 * onMenuItemClick, and filter changes go straight to the product list. The options menu drives
 * sorting, searching and the end drawer, and the apply methods copy stored state into the
 * fragments, each skipping a null fragment.
 */
package com.pelsavik.optimum.android.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.android.SortedMapUtils;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.fragment.EcommerceFilterFragment;
import com.pelsavik.optimum.android.fragment.EcommerceMenuFragment;
import com.pelsavik.optimum.android.fragment.ProductsFragment;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

public class ECommerceActivity extends DrawerCheckActivity {

    /**
     * Static, so it is shared by every instance; onCreate hands whatever it holds to the menu
     * fragment, and hasOnlyOneCategory reads it to decide whether to hide the up button.
     */
    public static MenuEntry categoryMenuRoot;
    private EcommerceFilterFragment filterFragment;

    private MenuItem actionFilterButton;

    private EcommerceMenuFragment menuFragment;
    private ProductsFragment productsFragment;

    /**
     * Current menu selection, set by onMenuItemClick; until the user picks an entry it is null, so
     * onCreate applies a null category and an empty feature list.
     */
    private MenuEntry category;
    private List<Feature> features;
    /**
     * Updated on every keystroke by the query listener, but sent to the product list only on
     * submit or when the search view collapses.
     */
    private String searchValue;
    /**
     * Null until a sort item is tapped; an empty string means the user unchecked the active sort
     * option.
     */
    private String sortValue;
    /**
     * Filled in onCreateOptionsMenu with the inflated MenuItem objects, so onOptionsItemSelected
     * can recognise sort items by identity.
     */
    private HashMap<MenuItem, String> sortMenuItemMap = new HashMap<>();
    /**
     * Menu item ids mapped to the sort strings passed to the product list; the two price entries
     * differ only by the DESC suffix, giving ascending and descending order.
     */
    private SortedMap<Integer, String> sortValueMap = SortedMapUtils.asMap(
            SortedMapUtils.<Integer, String>entry(R.id.ecommerce_menu_sort_by_featured, "_inevidenza_"),
            SortedMapUtils.<Integer, String>entry(R.id.ecommerce_menu_sort_by_newarrival, "_ultimiarrivi_"),
            SortedMapUtils.<Integer, String>entry(R.id.ecommerce_menu_sort_by_name, "_titolo_"),
            SortedMapUtils.<Integer, String>entry(R.id.ecommerce_menu_sort_by_price_ascending, "_price_"),
            SortedMapUtils.<Integer, String>entry(R.id.ecommerce_menu_sort_by_price_descending, "_price_ DESC")
    );

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OptimumApplication app = OptimumApplication.getInstance();
        // Without the application singleton or its ecommerce manager the screen cannot be built,
        // so the activity closes before touching any view.
        if (app == null) {
            finish();
            return;
        }
        EcommerceManager ecommerceManager = app.getEcommerceManager();
        if (ecommerceManager == null) {
            finish();
            return;
        }
        // When the shop requires login and no logged subscriber exists, the user is sent to the
        // login screen and this activity finishes instead of staying behind it.
        if (ecommerceManager.needLogin()) {
            Subscriber subscriber = app.getSubscriber();
            if (subscriber == null || !subscriber.isLogged()) {
                Intent intent = new LoginActivityIntent(this);
                startActivity(intent);
                finish();
                return;
            }
        }

        // This only hides the up button, and only when the category tree is a single leaf or
        // empty.
        enableNavigationDrawerIcon();

        Intent intent = getIntent();
        // The title extra is optional; the empty default leaves the current title unchanged.
        String activityTitle = intent.getExtras().getString(Intent.EXTRA_TITLE, "");
        if (!activityTitle.isEmpty()) {
            setTitle(activityTitle);
        }

        // Final alias so the anonymous callbacks below can reach this activity's private members.
        final ECommerceActivity activity = this;
        // After recreation the fragment manager may already hold each fragment under its container
        // id; reusing it, together with the isAdded checks below, keeps a second copy from being
        // added.
        menuFragment = (EcommerceMenuFragment) getSupportFragmentManager().findFragmentById(R.id.ecommerce_menu_fragment);
        if (menuFragment == null) {
            menuFragment = new EcommerceMenuFragment();
        }
        // Set on both fresh and restored instances, so a reused fragment also gets the root and
        // reports clicks to this activity.
        menuFragment.setRoot(categoryMenuRoot);
        menuFragment.setOnItemClickCallback(new EcommerceMenuFragment.ItemClickCallback() {
            @Override
            public void call(MenuEntry category, ArrayList<Feature> features) {
                activity.onMenuItemClick(category, features);
            }
        });
        filterFragment = (EcommerceFilterFragment) getSupportFragmentManager().findFragmentById(R.id.ecommerce_filter_fragment);
        if (filterFragment == null) {
            filterFragment = new EcommerceFilterFragment();
        }
        // Filter changes bypass the activity's own state and go straight to the product list;
        // productsFragment is read when the callback runs, so it sees the instance assigned just
        // below.
        filterFragment.addListener(new EcommerceFilterFragment.Listener() {
            @Override
            public void onFilterValuesChange(HashMap<String, String> values) {
                activity.productsFragment.setFilters(values);
            }
        });
        productsFragment = (ProductsFragment) getSupportFragmentManager().findFragmentById(R.id.ecommerce_fragment_container);
        if (productsFragment == null) {
            productsFragment = new ProductsFragment();
        }
        // One transaction adds whichever of the three fragments is not yet attached; an already
        // added fragment stays where it is.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!menuFragment.isAdded()) {
            ft.add(R.id.ecommerce_menu_fragment, menuFragment);
        }
        if (!filterFragment.isAdded()) {
            ft.add(R.id.ecommerce_filter_fragment, filterFragment);
        }
        if (!productsFragment.isAdded()) {
            ft.add(R.id.ecommerce_fragment_container, productsFragment);
        }
        ft.commit();

        // Pushes the initial state into the fragments: a null category, an empty feature list and
        // a null sort, since none has been chosen yet.
        applyCategory();
        applyFeatures();
        applySort();
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_ecommerce;
    }

    /**
     * Returns only Gravity.END, the side this activity toggles itself from the filter menu item.
     */
    @Override
    protected Integer[] getUnhandleNavigationIconGravityList() {
        return new Integer[]{Gravity.END};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ecommerce_menu, menu);

        initSearchView(menu);
        // mutate gives each icon its own drawable state, so the colour filter does not leak into
        // other users of the same drawable resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.actionBarTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Builds the MenuItem-to-sort lookup and starts every sort option unchecked; the menu
        // resource must contain every id in sortValueMap, because the found item is used without a
        // null check.
        for (Integer menuItemId : sortValueMap.keySet()) {
            MenuItem menuItem = menu.findItem(menuItemId);
            sortMenuItemMap.put(menuItem, sortValueMap.get(menuItemId));
            menuItem.setChecked(false);
        }

        actionFilterButton = menu.findItem(R.id.ecommerce_menu_filter);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button only closes the end drawer here; the item still reaches the superclass
        // below.
        if (id == android.R.id.home) {
            closeDrawer(Gravity.END);
        }
        // Toggles the filter drawer: an open end drawer is closed; otherwise every drawer is
        // closed first, so only the filter panel opens.
        if (id == R.id.ecommerce_menu_filter) {
            if (isDrawerOpen(Gravity.END)) {
                closeDrawer(Gravity.END);
            } else {
                closeAllDrawers();
                openDrawer(Gravity.END);
            }
        }
        // Sort items act as a radio group that can also be cleared. Example: with price ascending
        // checked, tapping price descending unchecks ascending and sets sortValue to "_price_
        // DESC"; tapping descending again sets sortValue to an empty string and unchecks it.
        if (sortMenuItemMap.containsKey(item)) {
            for (MenuItem sortMenuItem : sortMenuItemMap.keySet()) {
                if (item != sortMenuItem) {
                    sortMenuItem.setChecked(false);
                }
            }
            if (item.isChecked()) {
                sortValue = "";
                item.setChecked(false);
            } else {
                sortValue = sortMenuItemMap.get(item);
                item.setChecked(true);
            }
            applySort();
        }
        // Every item, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the current sort to the product list; called from onCreate with null and after each
     * sort tap.
     */
    private void applySort() {
        if (productsFragment != null) {
            productsFragment.setSort(sortValue);
        }
    }

    private void initSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.ecommerce_menu_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Get the SearchView and set the searchable configuration
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // getActionView returns null when the search item has no action view, and then no listener
        // or styling is set.
        if (searchView != null) {
            searchView.setQueryHint(getResources().getString(R.string.fidelity_list_search_hint));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);


            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Returning false keeps SearchView's default close handling.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });
            final ECommerceActivity activity = this;
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Handle submit button
                    activity.filterFragment.resetFilters();
                    // Filters are reset before the search is applied, so results reflect only the
                    // typed query, taken from searchValue, which onQueryTextChange keeps in step
                    // with the text.
                    activity.applySearch();
                    // Returning false lets SearchView also run its default submit action with the
                    // searchable configuration set above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Handle change text
                    activity.searchValue = newText;
                    // Only stores the text; nothing reaches the product list until submit or
                    // collapse.
                    return true;
                }
            });


            // Implement expandend listener
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true allows the search item to expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears the query and reapplies it, so the product list drops the
                    // search.
                    activity.searchValue = "";
                    activity.applySearch();

                    return true;
                }
            });

            // Recolours every text view inside the search widget to the action bar text colour.
            changeSearchViewTextColor(searchView);
        }
    }

    private void disableNavigationDrawerIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Hides the up button when hasOnlyOneCategory holds; otherwise the action bar keeps whatever
     * the base class set.
     */
    private void enableNavigationDrawerIcon() {
        if (hasOnlyOneCategory()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Walks the view tree depth first: a TextView, including the query EditText, is recoloured and
     * ends that branch; a ViewGroup recurses into each child; other views are ignored.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.actionBarTextColorPrimary));
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    this.changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
                return;
            }
        }
    }

    /**
     * Back closes the start drawer first, then the filter drawer, and leaves the screen only when
     * neither is open.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen(Gravity.START)) {
            closeDrawer(Gravity.START);
        } else if (isDrawerOpen(Gravity.END)) {
            closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True when categoryMenuRoot is null, or has at most one child and that child has no
     * children. Example: a root with one leaf gives true; a root with two leaves, or with one
     * child that has its own children, gives false.
     */
    private boolean hasOnlyOneCategory() {
        boolean hasOneMenu = true;
        if (categoryMenuRoot != null) {
            if (categoryMenuRoot.getChildren().size() > 1) {
                hasOneMenu = false;
            } else {
                // Reached only with zero or one child, so this checks whether the single child has
                // children of its own.
                for (MenuEntry menu : categoryMenuRoot.getChildren()) {
                    if (menu.getChildren().size() > 0) {
                        hasOneMenu = false;
                        break;
                    }
                }
            }
        }
        return hasOneMenu;
    }

    /**
     * Stores the picked category and its features, refreshes the filter panel and product list,
     * then closes the start drawer.
     */
    private void onMenuItemClick(MenuEntry category, List<Feature> features) {
        this.category = category;
        this.features = features;
        applyFeatures();
        applyCategory();
        closeDrawer(Gravity.START);
    }

    private void applyFeatures() {
        if (filterFragment != null) {
            // A null feature list is replaced with an empty one, so the filter fragment always
            // receives a list.
            filterFragment.setFeatures(features != null ? features : new ArrayList<Feature>());
        }
    }

    private void applyCategory() {
        if (productsFragment != null) {
            productsFragment.setCategory(category);
        }
    }

    /**
     * Sends searchValue, empty after a collapse, to the product list.
     */
    private void applySearch() {
        if (productsFragment != null) {
            productsFragment.setSearch(searchValue);
        }
    }
}
