/*
 * Shows a list of posts as a mosaic, with an end-side drawer of tag filters, a search box and a
 * sort submenu. onCreate reads posts, a payload and a URL from the intent extras. When a URL is
 * present the posts are loaded through OptimumProxy; otherwise the posts from EXTRA_JSON are shown
 * directly. showPosts builds the tag lists and adds MosaicFragment and MosaicFilterFragment, which
 * read posts, tags, chosen tags and the search adapter through the IMosaicActivity and
 * OnFilterSelected methods. The payload drives onPrepareOptionsMenu once, adding one sort item per
 * entry; picking one sorts posts in place and swaps in a new MosaicFragment.
 */
package com.pelsavik.optimum.android.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.fragment.MosaicFilterFragment;
import com.pelsavik.optimum.android.fragment.MosaicFragment;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MosaicActivity extends AppCompatActivity implements IMosaicActivity, MosaicFilterFragment.OnFilterSelected
{

    /**
     * Maps each sort menu item to its raw sorting value; items never put here, such as the ones
     * from the menu XML, map to null.
     */
    private final HashMap<MenuItem, String> menuItemsMap = new HashMap<>();
    /**
     * Sorting values from the payload, kept after the payload is dropped so the load callback can
     * tell whether any sort exists.
     */
    private      JSONArray                sortings;
    /**
     * Null when no EXTRA_JSON was given and no load has finished yet; the load callback replaces
     * it, and the sort items reorder it in place.
     */
    private      ArrayList<Post>          posts;
    /**
     * Parsed EXTRA_PAYLOAD, read once by onPrepareOptionsMenu and then set to null so the sort
     * items are not added a second time.
     */
    private      JSONObject               payload;
    private      View                     loader;
    /**
     * Null until onCreateOptionsMenu runs, and kept hidden until the load callback finds tags or
     * sortings.
     */
    private      MenuItem                 overflowItem;
    protected ActionBarDrawerToggle actionBarDrawerToggle;
    protected DrawerLayout drawerLayout;

    /**
     * Distinct tag labels in first-seen order; allTagValues holds, at the same index, the distinct
     * values for that label.
     */
    private ArrayList<String>              allTagLabels             = new ArrayList<>();
    private ArrayList<ArrayList<String>>   allTagValues             = new ArrayList<>();

    /**
     * One SortedTags per label, built by createTagArray; a non-empty list makes the filter entry
     * visible after a load.
     */
    private ArrayList<SortedTags> allTags         = new ArrayList<>();

    /**
     * False until showPosts runs; while it is false, Up is consumed without finishing and Back
     * does nothing.
     */
    public boolean isActivityVisible = false;

    // array containing choseTags from filter
    public ArrayList<MosaicFilterFragment.ChosenTag> chosenTags = new ArrayList<>();

    // adapter for searching of cards
    private MosaicFragment.PostCardAdapter adapter;

    /**
     * Set only when a non-empty EXTRA_URL starts a load.
     */
    private String url;

    /**
     * The overflow icon is tinted and hidden here, and the search view filters the current adapter
     * each time its text changes.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mosaic_menu, menu);

        overflowItem = menu.findItem(R.id.overflow_menu);
        overflowItem.getIcon().
                setColorFilter(getResources().getColor(R.color.actionBarTextColorPrimary), PorterDuff.Mode.SRC_ATOP);

        overflowItem.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.mosaic_menu_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Null when the menu item has no action view; search is then left without a listener.
        SearchView                    searchView    = (SearchView) MenuItemCompat.getActionView(searchItem);
        final MosaicActivity activity = this;

        if (searchView != null)
        {
            searchView.setQueryHint(getResources().getString(R.string.fidelity_list_search_hint));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextChange(String newText)
                {

                    // Text typed before any adapter has been set through setAdapter is not applied
                    // to the cards.
                    if(activity.adapter != null)
                    {
                        activity.adapter.getFilter().filter(newText);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Returning false leaves the submit to the SearchView's own handling.
                    return false;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);

            changeSearchViewTextColor(searchView);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Walks the view tree depth first and tints every TextView it reaches; a TextView ends its
     * branch, and views of any other kind are left unchanged.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.actionBarTextColorPrimary));
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Adds the sort items to the overflow submenu from the payload's sorting array. Every value is
     * added except sorting_sede, which is added only when the subscriber is logged in; that value
     * is compared ignoring case.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Runs only while payload is set. createSortingOptions triggers this through
        // invalidateOptionsMenu, and payload is cleared at the end, so later menu preparations
        // leave the submenu as it is.
        if (payload != null) {
            MenuItem salesFilterItem = menu.findItem(R.id.overflow_menu);
            SubMenu sub = salesFilterItem.getSubMenu();

            sortings = payload.optJSONArray("sorting");
            if (sortings != null) {
                for (int i = 0; i < sortings.length(); i++) {
                    Log.println(7, getClass().getSimpleName(), sortings.optString(i));
                    if (sortings.optString(i).equalsIgnoreCase("sorting_sede") == false ||
                            (sortings.optString(i).equalsIgnoreCase("sorting_sede") && Subscriber.getInstance().isLogged())) {
                        // The item id is the index in the sortings array, so skipped entries leave
                        // gaps. The title is the string resource named after the sorting value, or
                        // the value itself when no such resource exists.
                        int titleRes = getResources().getIdentifier(sortings.optString(i), "string", getPackageName());
                        if (titleRes != 0)
                            sub.add(0, i, 0, titleRes);
                        else
                            sub.add(0, i, 0, sortings.optString(i));
                        MenuItem currentItem = sub.findItem(i);
                        setMenuItemTag(currentItem, sortings.optString(i));
                    }
                }
            }

            // Search stays visible only when allowSearch is exactly 1; a missing key reads as 0
            // and hides it.
            if (payload.optInt("allowSearch", 0) != 1) {
                menu.findItem(R.id.mosaic_menu_search).setVisible(false);
            }

            payload = null;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int selectedItemId = item.getItemId();

        // Null for items without a stored tag; the contains check below sends those to the
        // superclass before the switch could receive a null.
        String itemTag = getMenuItemTag(item);

        boolean returned = false;
        if (selectedItemId == android.R.id.home)
        {
            if (isActivityVisible)
                finish();
            else
                returned = true;
        }
        else if(selectedItemId == R.id.action_filter_selection)
        {
            // Toggles the filter drawer on the end edge.
            if(!drawerLayout.isDrawerOpen(Gravity.END))
                drawerLayout.openDrawer(Gravity.END);
            else
                drawerLayout.closeDrawer(Gravity.END);
            returned = true;
        }
        else if(selectedItemId == R.id.overflow_menu)
        {
            // Opening the overflow also closes the filter drawer if it is open.
            if(drawerLayout.isDrawerOpen(Gravity.END))
                drawerLayout.closeDrawer(Gravity.END);
            returned = true;
        }
        else
        {
            // Only values listed in the sorting_types array are handled as sorts. Both that check
            // and the case labels compare exactly, including letter case.
            List<String> sortingDB = Arrays.asList(getResources().getStringArray(R.array.sorting_types));
            if (sortingDB.contains(itemTag))
            {
                switch (itemTag)
                {
                    case "SORTING_ALPHABETIC":
                        Collections.sort(posts, Post.COMPARE_BY_NAME);
                        break;

                    // Dates and likes are reversed after sorting, so they appear in the reverse of
                    // their comparators' order.
                    case "SORTING_DATE":
                        Collections.sort(posts, Post.COMPARE_BY_DATE);
                        Collections.reverse(posts);
                        break;

                    case "SORTING_PRICE":
                        Collections.sort(posts, Post.COMPARE_BY_PRICE);
                        break;

                    case "SORTING_EVIDENZA":
                        Collections.sort(posts, Post.COMPARE_BY_EVIDENZA);
                        break;

                    case "SORTING_LIKES":
                        Collections.sort(posts, Post.COMPARE_BY_LIKES);
                        Collections.reverse(posts);
                        break;
                    // Flags as in evidence every post whose category is among the subscriber's
                    // news categories, then sorts by evidence. Nothing changes when the subscriber
                    // is logged out or has no categories.
                    case "SORTING_SEDE":

                        if (Subscriber.getInstance().isLogged()) {
                            final JSONObject subscriberInfo = Subscriber.getInstance().getInfo();
                            if(subscriberInfo != null){
                                // The categories are a JSON array held as a string, e.g.
                                // "[\"A\",\"B\"]"; with posts of category A and C, only the A post
                                // is flagged.
                                final String registrazioneCategorieNews = subscriberInfo.optString("registrazione_categorie_news");
                                if(registrazioneCategorieNews != null && !registrazioneCategorieNews.isEmpty()){
                                    try {
                                        final ArrayList<String> registrazioneCategorieNewsValues = new ArrayList();
                                        final JSONArray registrazioneCategorieNewsArray = new JSONArray(registrazioneCategorieNews);

                                        for (int i = 0; i < registrazioneCategorieNewsArray.length(); i++){
                                            final String value = registrazioneCategorieNewsArray.optString(i);
                                            if(value != null && !value.isEmpty()){
                                                registrazioneCategorieNewsValues.add(value);
                                            }
                                        }

                                        boolean updated = false;
                                        for (Post p : posts) {
                                            final String categoria = p.getCategoria();
                                            if(categoria != null && !categoria.isEmpty() && registrazioneCategorieNewsValues.contains(categoria)) {
                                                if (!updated)
                                                    updated = true;
                                                p.setInEvidenza(true);
                                            }
                                        }

                                        // When no post matched, the current order is kept.
                                        if(updated)
                                            Collections.sort(posts, Post.COMPARE_BY_EVIDENZA);
                                    } catch (JSONException e) {
                                        // Malformed category text leaves the posts unsorted; the
                                        // exception is only printed.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        break;
                }

                // The sort has already reordered posts in place; a fresh MosaicFragment then
                // replaces the one on screen.
                Fragment fragment = new MosaicFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.mosaic_container, fragment);
                fragmentTransaction.commitAllowingStateLoss();
                returned = true;
            }
            else
            {
                returned = super.onOptionsItemSelected(item);
            }
        }
        return returned;
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored until the posts are shown.
        if(isActivityVisible)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mosaic_activity);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.mosaic_drawerlayout);

        // A loader goes into each container; showPosts later removes only the one in the drawer.
        final RelativeLayout loader = (RelativeLayout) getLayoutInflater().inflate(R.layout.loader_layout, null);
        final FrameLayout mainFrameLayout = (FrameLayout) findViewById(R.id.mosaic_container);
        final FrameLayout menuFrameLayout = (FrameLayout) findViewById(R.id.mosaic_menu_container);

        // Aggiungo la rotellina della card
        mainFrameLayout.addView(loader);
        final RelativeLayout menuLoader = (RelativeLayout) getLayoutInflater().inflate(R.layout.loader_layout, null);
        menuFrameLayout.addView(menuLoader);

        final Intent intent = getIntent();
        // getExtras() must be non-null, so the activity has to be started with extras; each
        // missing value falls back to an empty string or false.
        final String activityTitle = intent.getExtras().getString(Intent.EXTRA_TITLE, "");
        if (activityTitle.isEmpty() == false){
            setTitle(activityTitle);
        }
        final String json = intent.getExtras().getString(PostContentIntent.EXTRA_JSON, "");
        // An empty EXTRA_JSON leaves posts null, so nothing is shown unless a URL load delivers a
        // list.
        if (json.isEmpty() == false)
            posts = Post.createList(json);
        else
            posts = null;

        final String payloadDataString = intent.getExtras().getString(PostContentIntent.EXTRA_PAYLOAD, "");
        if(payloadDataString.isEmpty() == false)
        {
            try
            {
                // createSortingOptions only invalidates the menu; the sort items are added the
                // next time onPrepareOptionsMenu runs with this payload. A malformed payload is
                // dropped, so no sort items are added.
                payload = new JSONObject(payloadDataString);
                createSortingOptions();

            } catch (JSONException e)
            {
                e.printStackTrace();
                payload = null;
            }
        }
        else
            payload = null;

        final String url = intent.getExtras().getString(PostContentIntent.EXTRA_URL, "");
        boolean tokenRequired = intent.getExtras().getBoolean(PostContentIntent.EXTRA_TOKEN_REQUIRED, false);
        // With an empty URL no load starts; posts from EXTRA_JSON, if any, are shown directly.
        if (url.isEmpty() == false){
            this.url = url;
            OptimumProxy.getInstance().startLoadPosts(MosaicActivity.this, this.url, tokenRequired, new OptimumProxy.JsonArrayResultCallback()
            {
                @Override
                public void call(JSONArray arg)
                {
                    // The loaded list replaces any posts that came from EXTRA_JSON.
                    posts = Post.createList(arg);

                    showPosts(menuFrameLayout);
                    // The menu may not exist yet when the load ends; in that case the overflow
                    // stays hidden.
                    if(overflowItem != null)
                    {
                        boolean toShow = false;
                        // With tags, the overflow is shown together with its filter entry. With no
                        // tags but some sortings, the filter entry is hidden, the overflow is
                        // shown and the submenu item at position 1 is applied as the starting
                        // sort. The size check skips this when the submenu has a single item.
                        if (allTags.size() > 0) {
                            overflowItem.getSubMenu().findItem(R.id.action_filter_selection).setVisible(true);
                            toShow = true;
                        }
                        else if (sortings != null && sortings.length() > 0) {
                            overflowItem.getSubMenu().findItem(R.id.action_filter_selection).setVisible(false);
                            toShow = true;
                            if (overflowItem.getSubMenu().size() > 1)
                                onOptionsItemSelected(overflowItem.getSubMenu().getItem(1));
                        }

                        if (toShow) {
                            overflowItem.setVisible(true);
                        }
                    }
                }
            });
        }
        else if (posts != null) {
            showPosts(menuFrameLayout);
        }
    }

    /**
     * Builds the tags of posts, then puts the mosaic and its filter in, in place of the drawer's
     * loader.
     */
    private void showPosts(FrameLayout menuFrameLayout) {
        //qui vanno processati tags
        createTagArray(posts);

        // Drops the drawer's loader before the filter fragment goes in.
        menuFrameLayout.removeAllViews();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        final Fragment fragment = new MosaicFragment();
        final Fragment filterFragment = new MosaicFilterFragment();

        fragmentTransaction.add(R.id.mosaic_container, fragment);
        fragmentTransaction.add(R.id.mosaic_menu_container, filterFragment);

        // The load callback may arrive after the state is saved; a plain commit would throw
        // then.
        fragmentTransaction.commitAllowingStateLoss();

        // From here on, Up finishes the activity and Back works normally.
        isActivityVisible = true;
    }

    /**
     * Builds allTags in three passes: collect distinct labels, collect distinct values per label,
     * then pair them. E.g. tags (color, red) and (size, M) on one post, plus (color, blue) and
     * (color, red) on another, give color: [red, blue] and size: [M]. Posts without tags are
     * skipped, and values keep first-seen order.
     */
    private void createTagArray(ArrayList<Post> posts)
    {
        int i,j,k;
        for (i=0; i<posts.size(); i++)
        {
            Post currentPost = posts.get(i);
            Post.Tag[] tagsArray = currentPost.getTags();

            if(tagsArray == null || tagsArray.length == 0)
                continue;

            for (j=0; j<tagsArray.length; j++)
            {
                String currentLabel = tagsArray[j].getTagLabel();
                if (!allTagLabels.contains(currentLabel))
                {
                    allTagLabels.add(currentLabel);
                }
            }
        }

        // One empty value list per label, so index k of allTagValues matches index k of
        // allTagLabels.
        for (i=0; i<allTagLabels.size(); i++) {
            allTagValues.add(new ArrayList<String>());
        }

        for (i=0; i<posts.size(); i++)
        {
            Post currentPost = posts.get(i);
            Post.Tag[] tagsArray = currentPost.getTags();

            if(tagsArray == null || tagsArray.length == 0)
                continue;

            for (j=0; j<tagsArray.length; j++)
            {
                String currentLabel = tagsArray[j].getTagLabel();
                // Labels are unique, so at most one k matches, and the contains check keeps
                // repeated values out.
                for (k=0; k<allTagLabels.size(); k++)
                {
                    if (currentLabel.equals(allTagLabels.get(k)) && !allTagValues.get(k).contains(tagsArray[j].getTagValue()))
                    {
                        allTagValues.get(k).add(tagsArray[j].getTagValue());
                    }
                }
            }
        }

        for (i=0; i<allTagLabels.size(); i++)
        {
            allTags.add(new SortedTags(allTagLabels.get(i), allTagValues.get(i)));
        }
    }

    @Override
    public ArrayList<Post> getPosts()
    {
        return posts;
    }

    @Override
    public ArrayList<SortedTags> getAllTags()
    {
        return allTags;
    }

    @Override
    public ArrayList<MosaicFilterFragment.ChosenTag> getChosenTags()
    {
        return chosenTags;
    }

    public boolean isActivityVisible()
    {
        return isActivityVisible;
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, and that is where the payload
     * becomes sort items.
     */
    private void createSortingOptions() {
        invalidateOptionsMenu();
    }

    /**
     * Tags are keyed by the MenuItem object itself.
     */
    public void setMenuItemTag(MenuItem item, String tag) {
        this.menuItemsMap.put(item, tag);
    }

    public String getMenuItemTag(MenuItem item) {
        return this.menuItemsMap.get(item);
    }

    /**
     * A tag label with its distinct values, as built by createTagArray and handed to the filter
     * through getAllTags.
     */
    public class SortedTags
    {
        private String label;
        private ArrayList<String> values = new ArrayList<>();

        public SortedTags(String label, ArrayList<String> values)
        {
            this.label = label;
            // Keeps the list passed in rather than a copy, so it is the same object as the
            // matching entry of allTagValues.
            this.values = values;
        }

        public String getLabel()
        {
            return label;
        }

        public ArrayList<String> getValues()
        {
            return values;
        }
    }

    /**
     * Stores the filter choice for the new MosaicFragment, which can read it through
     * getChosenTags. Unlike the other swaps this uses commit, which throws if called after the
     * state has been saved.
     */
    @Override
    public void onFilterSelected(ArrayList<MosaicFilterFragment.ChosenTag> chosenTags)
    {
        this.chosenTags = chosenTags;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = new MosaicFragment();

        fragmentTransaction.replace(R.id.mosaic_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The adapter given here is the one the search listener filters.
     */
    @Override
    public void setAdapter(MosaicFragment.PostCardAdapter adapter)
    {
        this.adapter = adapter;
    }
}
