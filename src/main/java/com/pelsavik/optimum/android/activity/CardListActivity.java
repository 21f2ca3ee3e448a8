/*
 * Shows card templates as pages of a ViewPager and returns the tapped one to the caller. Templates
 * come either from the backend through OptimumProxy, parsed into PostCard objects in the async
 * callback, or, when the intent sets EXTRA_LOAD_FROM_STATIC, from the static cards list. showCards
 * turns each card into a cover URL and an id in two parallel lists that the pager adapter reads by
 * position. Tapping a page shows a loader and finishes with RESULT_OK, carrying card_id and the
 * sede_id received in the intent.
 */
package com.pelsavik.optimum.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.android.animation.ZoomOutPageTransformer;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.TemplatesIntent;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity shows the card templates in a pager and returns the chosen one.
 */
public class CardListActivity extends BaseAppCompatActivity {

    /* Image file name of the template covers. */
    final String FILENAME = "488X300Fcroppedtop@2x.jpg";

    /* Used to set the view. */
    ViewPager mViewPager;
    /**
     * Reads the activity's URL and id lists directly; its page count is the URL list's size.
     */
    FidelityTemplatePagerAdapter adapter;

    /* Used in ViewPager in order to show the template pictures. */
    ArrayList<String> fidelityTemplateUrlArray = new ArrayList<String>();
    /**
     * Index-aligned with fidelityTemplateUrlArray, so entry i of both belongs to the same card,
     * which the click handler relies on.
     */
    ArrayList<Integer> fidelityTemplateIdArray = new ArrayList<Integer>();

    private ArrayList<PostCard> mCards = new ArrayList<PostCard>();
    /**
     * Read only when loading from static, and it then replaces mCards by reference.
     */
    public static ArrayList<PostCard> cards;

    /**
     * From the sede_id extra, -1 when that key is absent, and 0 if the intent has no extras at
     * all; it is only passed back in the result.
     */
    private int sedeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_list);

        mViewPager = (ViewPager) findViewById(R.id.create_fidelity_pager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        adapter = new FidelityTemplatePagerAdapter(this);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
            }
        });

        startLoadCardTemplates();
    }

    /**
     * Load the card templates, from backend or from the static list.
     */
    private void startLoadCardTemplates() {
        Bundle extras = getIntent().getExtras();
        boolean loadFromStatic = false;
        if (extras != null) {
            loadFromStatic = extras.getBoolean(TemplatesIntent.EXTRA_LOAD_FROM_STATIC, false);
            sedeId = extras.getInt("sede_id", -1);
        }
        if (!loadFromStatic) {
            mCards.clear();
            final CardListActivity activity = this;
            // prepare callback for card template result
            OptimumProxy.JsonArrayResultCallback callback = new OptimumProxy.JsonArrayResultCallback() {
                @Override
                public void call(JSONArray fidelityTemplateJsonArray) {
                    // Entries that are not JSON objects are skipped; each object goes through
                    // Post.create and is cast to PostCard, so a template must produce that type.
                    for (int i = 0; i < fidelityTemplateJsonArray.length(); i++) {
                        JSONObject currentTemplate = fidelityTemplateJsonArray.optJSONObject(i);
                        if (currentTemplate != null) {
                            PostCard card = (PostCard) Post.create(currentTemplate);
                            activity.mCards.add(card);
                        }
                    }
                    // show the loaded templates and refresh
                    showCards();
                }
            };
            // fetch card templates
            OptimumProxy.getInstance().startLoadCardTemplates(this, callback);
        } else {
            mCards = cards;
            showCards();
        }
    }

    /**
     * Fills the pager lists from the loaded cards and refreshes the pager.
     */
    private void showCards() {
        // Each card appends its URL and its id in the same step, which keeps the two lists
        // aligned; the URL is the cover image with the fixed FILENAME.
        for (PostCard card : mCards) {
            // display new card
            fidelityTemplateUrlArray.add(card.getCover().getUrl(FILENAME));
            fidelityTemplateIdArray.add(card.getId());
        }
        // runOnUiThread posts the refresh to the UI thread when called from another thread, and
        // runs it at once when already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Pager adapter for the card templates.
     */
    class FidelityTemplatePagerAdapter extends PagerAdapter {
        CardListActivity context;

        public FidelityTemplatePagerAdapter(CardListActivity context) {
            this.context = context;
        }

        /**
         * Inflates one page, loads the cover URL at this position through the shared image loader
         * and adds it to the container. Returning the page itself lets isViewFromObject compare by
         * identity.
         */
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflate UI with paging for photo template
            final View mPage = inflater.inflate(R.layout.fidelity_template_item, container, false);

            /* Used to show photo template as set into view page. */
            NetworkImageView template = (NetworkImageView) mPage.findViewById(R.id.fidelity_template_item_image);
            template.setImageUrl(context.fidelityTemplateUrlArray.get(position), OptimumProxy.getInstance().getImageLoader());
            final FidelityTemplatePagerAdapter adapter = this;

            mPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View createFidelityLoader = CardListActivity.this.findViewById(R.id.create_fidelity_loader);
                    createFidelityLoader.setVisibility(View.VISIBLE);
                    // An unclickable page keeps a second tap from setting another result while the
                    // activity finishes.
                    mPage.setClickable(false);
                    Integer templateId = adapter.context.fidelityTemplateIdArray.get(position);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("card_id", templateId);
                    returnIntent.putExtra("sede_id", adapter.context.sedeId);
                    adapter.context.setResult(Activity.RESULT_OK, returnIntent);
                    adapter.context.finish();
                }
            });
            container.addView(mPage);
            return mPage;
        }

        @Override
        public int getCount() {
            return context.fidelityTemplateUrlArray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same page view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

    }

}
