/*
 * Builds a product detail screen: cover image, titles, a description/photo pager, one spinner per
 * product feature, the matching offers shown as cart item fragments, "more info" posts and related
 * products. `create` fills the feature and shop lookups and then sets the product. The screen
 * itself is built by `applyProduct`, which runs only once both the product and the fragment's view
 * exist. Each spinner selection writes into `featureValues` and calls `managePrice`. That method
 * waits briefly and then filters the stocks by the current selections, rebuilds the offer
 * fragments and may swap the cover. The more-info and related-product sections are filled later by
 * network callbacks, which check that the view or activity still exists before touching them.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.android.SpinnerItemValue;
import com.pelsavik.android.Utils;
import com.pelsavik.android.view.ViewPager;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.FullScreenGalleryIntent;
import com.pelsavik.optimum.android.events.ecommerce.ProductDetailIntent;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.CartButtonManager;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;
import com.pelsavik.optimum.android.helper.ecommerce.Product;
import com.pelsavik.optimum.android.helper.ecommerce.Shop;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.images.ImageHolder;
import com.pelsavik.optimum.android.helper.posts.Gallery;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * `cartButtonManager` exists only between `onViewCreated` and `onDestroyView`, and the
 * pause/resume overrides rely on it having been created first.
 */
public class ProductDetailFragment extends Fragment {
    private Product product;
    private ViewPager pager;
    private PostDetailPagerAdapter pagerAdapter;
    private NetworkImageView coverView;
    private CartButtonManager cartButtonManager;
    /**
     * Holds the most recently scheduled price refresh, so that a newer call to `managePrice` can
     * cancel it before it reaches the UI.
     */
    private AsyncTask<Void, Void, Void> priceTask;
    /**
     * Maps a feature name to its `Feature`, filled by `applyFeatures`. It supplies labels, default
     * values, value translations and stock subtitles; when two features share a name, the later
     * one wins.
     */
    private HashMap<String, Feature> featureTranslation = new HashMap<>();
    /**
     * Holds the current spinner selection per feature name and is passed to `Stock.matchFeatures`.
     * Entries are only added or overwritten, never removed.
     */
    private HashMap<String, String> featureValues = new HashMap<>();
    /**
     * Set to an empty map at the start of `buildRelatedProducts`, then replaced with the full map
     * only after every relation has loaded.
     */
    private LinkedHashMap<String, View> relatedProductsViewMap;
    private Collection<Feature> features;
    private Collection<Shop> sedi;
    /**
     * Maps shop id to `Shop`, passed to `getSellerTitle` so each offer can name its seller.
     */
    private HashMap<Integer, Shop> shopLookup = new HashMap<>();
    /**
     * Holds the offer fragments added by the last `managePrice` run, so the next run can remove
     * them in the same transaction that adds the new ones.
     */
    private ArrayList<Fragment> offerFragments = new ArrayList<>();

    /**
     * Features and shops must be applied before `setProduct`. At this point `getView()` is still
     * null, so `applyProduct` does nothing yet and the real build happens in `onViewCreated`.
     */
    public static ProductDetailFragment create(Product product, Collection<Feature> features, Collection<Shop> sedi) {
        ProductDetailFragment f = new ProductDetailFragment();
        f.applyFeatures(features);
        f.applySedi(sedi);
        f.setProduct(product);
        return f;
    }

    /**
     * Clears the lookup first, so a repeated call replaces the shops rather than merging them.
     * Shops with the same id keep the last one, and `sedi` must not be null.
     */
    private void applySedi(Collection<Shop> sedi) {
        this.sedi = sedi;
        shopLookup.clear();
        for (Shop shop : sedi) {
            shopLookup.put(shop.getShopId(), shop);
        }
    }

    /**
     * Unlike `applySedi`, this does not clear `featureTranslation`, so entries from an earlier
     * call would remain.
     */
    private void applyFeatures(Collection<Feature> features) {
        this.features = features;
        for(Feature feature : features) {
            featureTranslation.put(feature.getName(), feature);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with `attachToRoot` false because the fragment framework attaches the returned
        // view to `container` itself.
        View view = inflater.inflate(R.layout.product_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The manager must exist before `applyProduct` runs, since the lifecycle callbacks below
        // use it unconditionally.
        cartButtonManager = new CartButtonManager(getActivity(), view);
        // Offers stay hidden until `managePrice` finds at least one matching stock.
        view.findViewById(R.id.product_detail_offers_container).setVisibility(View.GONE);
        // Builds the screen now that the view exists; if the product is still null, nothing
        // happens until `setProduct` is called.
        applyProduct();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause so the cart button manager can stop its own updates while the
        // fragment is not in the foreground.
        cartButtonManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume so the cart button manager can pick its updates back up.
        cartButtonManager.resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the manager together with the view it was built on.
        cartButtonManager.destroy();
    }

    /**
     * Safe to call before the view exists: the product is stored and the UI is built later from
     * `onViewCreated`.
     */
    public void setProduct(Product post) {
        this.product = post;
        applyProduct();
    }

    private void applyProduct() {
        // Both the product and the view are required. Every `build*` method below relies on this
        // check, because they call `getView()` without their own null test.
        if (product != null && getView() != null) {
            View view = getView();
            coverView = (NetworkImageView)view.findViewById(R.id.product_detail_cover);
            // Starts from the product's cover and gallery. `managePrice` may later replace them
            // with a matched stock's cover.
            applyCover(this.product.getCover(), this.product.getGallery());

            TextView detailTitle = (TextView)view.findViewById(R.id.product_detail_title);
            detailTitle.setText(this.product.getDetailTitle());

            TextView detailSubtitle = (TextView)view.findViewById(R.id.product_detail_subtitle);
            // `getDetailSubtitle` must return non-null; an empty subtitle hides the view instead
            // of leaving a blank line.
            if (this.product.getDetailSubtitle().isEmpty()) {
                detailSubtitle.setVisibility(View.GONE);
            } else {
                detailSubtitle.setVisibility(View.VISIBLE);
                detailSubtitle.setText(this.product.getDetailSubtitle());
            }

            this.pager = (ViewPager)view.findViewById(R.id.product_detail_pager);

            buildPageAdapter(this.product.getTitle(), this.product.getDescription(), this.product.getAllImages());
            // `buildFeatures` runs synchronously. `buildMoreInfo` and `buildRelatedProducts` only
            // start network loads whose callbacks add their views later.
            buildFeatures();
            buildMoreInfo();
            buildRelatedProducts();
        }
    }

    /**
     * A null cover hides the image. A cover without a gallery shows the image but removes the
     * click listener, so tapping it cannot open a gallery left over from an earlier stock.
     */
    private void applyCover(ImageHolder cover, final Gallery gallery) {
        if (cover != null) {
            coverView.setVisibility(View.VISIBLE);

            coverView.setImageUrl(cover.getUrl(), OptimumProxy.getInstance().getImageLoader());
            if (gallery != null) {
                final ProductDetailFragment productFragment = this;
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                // Full-screen gallery opens on the first image, with no autoplay, separate titles,
                // and images scaled to fit inside the screen.
                GallerySlideshowFragment.Configuration config = GallerySlideshowFragment.Configuration.create();
                config.setAutoplay(false);
                config.setCombineTitles(false);
                config.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                config.setImageIndex(0);
                // Writes the product title into the gallery object itself, so the title persists
                // for later clicks on the same gallery.
                if (gallery.getTitle().isEmpty()) {
                    gallery.setTitle(productFragment.product.getTitle());
                }
                FullScreenGalleryIntent intent = new FullScreenGalleryIntent(productFragment.getActivity(), gallery, config);
                productFragment.getActivity().startActivity(intent);
            }
        });
    } else {
        coverView.setOnClickListener(null);
    }
} else {
            coverView.setVisibility(View.GONE);
            coverView.setOnClickListener(null);
        }
    }

    private void buildPageAdapter(String title, String description, Gallery gallery) {
        // Uses the child fragment manager because the pages are fragments nested inside this
        // fragment.
        this.pagerAdapter = new PostDetailPagerAdapter(getChildFragmentManager(), getResources(), title, description, gallery);
        this.pager.setAdapter(this.pagerAdapter);
        // Hides the pager when there are no pages, for example with an empty description and a
        // gallery without images.
        if (pagerAdapter.getCount() <= 0) {
            pager.setVisibility(View.GONE);
        }
    }

    /**
     * Builds at most two pages: the description first, then the photos. `fragments` and `titles`
     * are always added in pairs, so one index serves both lists.
     */
    private class PostDetailPagerAdapter extends FragmentStatePagerAdapter {
        private final Resources res;
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private ArrayList<String> titles = new ArrayList<String>();
        private GalleryThumbsFragment galleryFragment;

        public PostDetailPagerAdapter(FragmentManager fm, Resources res, String title, String description, Gallery gallery) {
            super(fm);
            this.res = res;

            // `description` must be non-null; an empty description produces no description page.
            if (!description.isEmpty()) {
                this.fragments.add(DescriptionFragment.createInstance(title, description, true));
                // Tab titles are upper-cased using the current configuration's locale.
                this.titles.add(res.getString(R.string.descrizione).toUpperCase(this.res.getConfiguration().locale));
            }

            if (gallery != null && gallery.getImages().size() > 0) {
                this.fragments.add(GalleryThumbsFragment.createInstance(gallery));
                this.titles.add(res.getString(R.string.foto).toUpperCase(this.res.getConfiguration().locale));
            }
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }

    /**
     * First collects the distinct values of each feature across all stocks, keeping each feature's
     * default value apart. It then rebuilds each defaulted list with the default first. Example:
     * stock values red, blue, red with default blue give an intermediate list [red] and default
     * blue, so the spinner shows [blue, red].
     */
    private void buildFeatures() {
        HashMap<String, ArrayList<String>> features = new HashMap<>();

        HashMap<String, String> defaultFeatureValues = new HashMap<>();
        for(Stock stock : this.product.getStocks()) {
            HashMap<String, String> stockFeatures = stock.getFeatures();
            for (String featureName : stockFeatures.keySet()) {
                // Reuses the list from earlier stocks, so values accumulate across every stock for
                // the same feature.
                ArrayList<String> featureValues = features.get(featureName);
                if (featureValues == null) {
                    featureValues = new ArrayList<>();
                }
                String featureValue = stockFeatures.get(featureName);
                // Skips null values, values already collected, and the literal text "null" in any
                // letter case.
                if (featureValue != null && !featureValues.contains(featureValue) && !featureValue.equalsIgnoreCase("null")) {
                    Feature feature = featureTranslation.get(featureName);
                    // The default must match exactly, case included. A matching value goes only
                    // into `defaultFeatureValues`, never into the list, so it cannot appear twice
                    // after the second loop.
                    if (feature != null && feature.getDefaultValue() != null && featureValue.equals(feature.getDefaultValue())) {
                        defaultFeatureValues.put(featureName, featureValue);
                    } else {
                        featureValues.add(featureValue);
                    }
                }
                // Empty lists are not stored, so a feature whose only value is its default appears
                // in `features` only after the second loop.
                if (featureValues.size() > 0) {
                    features.put(featureName, featureValues);
                }
            }
        }

        // Rebuilds the list of every feature that has a default, with the default always first.
        // Features without a default keep the order in which the stocks supplied their values.
        for (String featureName : defaultFeatureValues.keySet()) {
            String defaultFeatureValue = defaultFeatureValues.get(featureName);

            ArrayList<String> featureValuesWithDefault = new ArrayList<>();
            featureValuesWithDefault.add(defaultFeatureValue);

            ArrayList<String> otherFeatureValues = features.get(featureName);
            // a feature may only have its default value
            if (otherFeatureValues == null) {
                otherFeatureValues = new ArrayList<>();
            }

            // `featureTranslation.get(featureName)` is non-null here, because a default is only
            // recorded when the `Feature` exists.
            if (OptimumApplication.getInstance().getEcommerceManager().usesSortedFeatureValues(featureName)) {
                HashMap<String, String> featureValuesMap = featureTranslation.get(featureName).getValues();
                // If the translation table has at least as many entries as the collected values
                // plus the default, its keys replace the collected values, in the table's key
                // order and without the default. Example: 4 translations, a default and 2 others
                // gives 4 ≥ 3, so 3 keys are used, possibly including one no stock offers.
                // Otherwise the collected values are sorted case-insensitively.
                if (featureTranslation.get(featureName).getValues().size() >= otherFeatureValues.size() + 1) {
                    ArrayList<String> otherFeatureValuesSortedByTranslation = new ArrayList<>();
                    for (String translatedFeatureKey : featureValuesMap.keySet()) {
                        if (!translatedFeatureKey.equalsIgnoreCase(defaultFeatureValue)) {
                            otherFeatureValuesSortedByTranslation.add(translatedFeatureKey);
                        }
                    }

                    otherFeatureValues = otherFeatureValuesSortedByTranslation;
                } else {
                    Collections.sort(otherFeatureValues, String.CASE_INSENSITIVE_ORDER);
                }
            }

            featureValuesWithDefault.addAll(otherFeatureValues);
            features.put(featureName, featureValuesWithDefault);
        }


        // Non-null because `applyProduct` checked it before calling this method.
        View view = getView();
        ViewGroup featureContainer = (ViewGroup)view.findViewById(R.id.product_detail_feature_container);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // `features` is a `HashMap`, so the order of the spinner rows follows its iteration order,
        // not the order of the stocks.
        for (Map.Entry<String, ArrayList<String>> featureItem : features.entrySet()) {
            String featureName = featureItem.getKey();
            // Inflated without a parent; `addView` below gives it the container's layout params.
            View featureView = layoutInflater.inflate(R.layout.ecommerce_feature_filter_enum, null);
            TextView labelView = (TextView)featureView.findViewById(R.id.ecommerce_feature_filter_label);
            Feature feature = this.featureTranslation.get(featureName);
            // Without a matching `Feature`, the label is the raw feature name and the values are
            // shown untranslated.
            HashMap<String, String> featureValues = new HashMap<>();
            String featureLabel = featureName;
            if (feature != null) {
                featureLabel = feature.getTitle();
                featureValues = feature.getValues();
            }
            labelView.setText(featureLabel);


            Spinner spinnerView = (Spinner)featureView.findViewById(R.id.ecommerce_feature_filter_spinner);

            ArrayList<String> values = featureItem.getValue();

            // The adapter carries the feature name so the shared listener knows which feature a
            // selection belongs to.
            final SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, featureName);
            for(String value : values) {
                String text = value;
                // Each item shows the translated text when one exists but keeps the raw value,
                // which is what `matchFeatures` compares.
                if (featureValues.containsKey(value)) {
                    text = featureValues.get(value);
                }

                adapter.add(new SpinnerItemValue(text, value));
            }

            final ProductDetailFragment productFragment = this;
            // An Android `Spinner` reports its initial selection after layout. So each spinner
            // seeds `featureValues` with its first item (the default, if any), and the resulting
            // burst of `managePrice` calls is collapsed by its cancellation.
            spinnerView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SpinnerItemValue item = adapter.getItem(position);
                    productFragment.setFeatureValue(adapter.getFeatureName(), (String) item.getValue());
                    productFragment.managePrice();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerView.setAdapter(adapter);


            featureContainer.addView(featureView);
        }

        // With no features no spinner will fire, so the offers are computed directly here;
        // otherwise the spinners' initial selections trigger it.
        if (featureContainer.getChildCount() <= 0) {
            featureContainer.setVisibility(View.GONE);
            managePrice();
        } else {
            featureContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A plain `ArrayAdapter` that also remembers which feature its items belong to.
     */
    private class SpinnerAdapter extends ArrayAdapter<SpinnerItemValue> {
        private final String featureName;
        public SpinnerAdapter(Context context, int resource, String featureName) {
            super(context, resource);
            this.featureName = featureName;
        }

        public String getFeatureName() {
            return featureName;
        }
    }

    private void setFeatureValue(String name, String value) {
        // Overwrites any earlier selection for the same feature.
        this.featureValues.put(name, value);
    }


    /**
     * Delays the refresh: any pending task is cancelled, and the new one sleeps 350 ms on the
     * serial executor before rebuilding offers on the UI thread. A cancelled `AsyncTask` never
     * reaches `onPostExecute`, so if three spinners report within that window, only the last call
     * updates the screen.
     */
    private void managePrice()
    {
        if (this.priceTask != null) {
            this.priceTask.cancel(true);
        }

        final ProductDetailFragment productFragment = this;
        this.priceTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // `cancel(true)` interrupts this sleep. The exception is swallowed because the
                    // cancelled state alone already stops `onPostExecute`.
                    Thread.sleep(350);
                } catch (InterruptedException e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                View view = productFragment.getView();
                // The view may have been destroyed during the delay; in that case nothing is
                // rebuilt.
                if (view != null) {
                    ArrayList<Stock> matchedStock = new ArrayList<>();
                    for (Stock stock : productFragment.product.getStocks()) {
                        // Keeps only the stocks consistent with every feature selected so far.
                        if (stock.matchFeatures(productFragment.featureValues)) {
                            matchedStock.add(stock);
                        }
                    }

                    // sort by price
                    Collections.sort(matchedStock, new Comparator<Stock>() {
                        @Override
                        public int compare(Stock lhs, Stock rhs) {
                            // Sorts ascending by calculated price, so the cheapest offer is listed
                            // first; every matched stock must have a non-null price.
                            return lhs.getCalculatedPrice().compareTo(rhs.getCalculatedPrice());
                        }
                    });



                    ViewGroup offersContainer = (ViewGroup)view.findViewById(R.id.product_detail_offers_container);
                    // Old views are removed directly, and the old fragments are removed in the
                    // same transaction that adds the new ones.
                    offersContainer.removeAllViews();

                    OptimumApplication application = OptimumApplication.getInstance();
                    Cart cart = application.getCart();
                    Subscriber subscriber = application.getSubscriber();

                    // Uses the activity's fragment manager, with this fragment's offers container
                    // as the target.
                    FragmentTransaction ft = productFragment.getActivity().getSupportFragmentManager().beginTransaction();
                    for (Fragment oldFragment : productFragment.offerFragments) {
                        ft.remove(oldFragment);
                    }
                    productFragment.offerFragments.clear();

                    CartItemFragment lastItemFragment = null;
                    Gallery stockGallery = null;
                    ImageHolder stockCover = null;

                    int offerCounter = 0;

                    // Keeps the last non-null gallery and cover in price order, i.e. those of the
                    // most expensive matched stock that has one.
                    for (Stock stock : matchedStock) {
                        if (stock.getGallery() != null) {
                            stockGallery = stock.getGallery();
                        }
                        if (stock.getCover() != null) {
                            stockCover = stock.getCover();
                        }

                        // Ends equal to `matchedStock.size()`, since it counts every loop pass.
                        offerCounter++;
                        String sellerTitle = stock.getSellerTitle(shopLookup);
                        String priceSubtitle = stock.buildSubtitleStock(productFragment.featureTranslation);
                        String coverPhoto = stock.buildCoverUrl(productFragment.product);

                        CartItemFragment fragment = CartItemFragment.create(
                                stock,
                                sellerTitle,
                                productFragment.product.getUnitSales(),
                                productFragment.product.getMinSales(),
                                productFragment.product.getStepSales(),
                                cart.getQtaOfStock(subscriber, stock),
                                productFragment.product.getTitle(),
                                priceSubtitle,
                                coverPhoto);

                        // Tagged with the stock's string form; all add and remove operations take
                        // effect together at the commit at the end.
                        ft.add(R.id.product_detail_offers_container, fragment, String.valueOf(stock));

                        // Only the quantity controls are kept visible in each offer; the hide
                        // calls are made before the transaction is committed.
                        fragment.hideImage();
                        fragment.hideTitle();
                        fragment.hideSubtitle();
                        fragment.hidePrice();
                        fragment.hideRemoveButton();
                        fragment.hideStaticQta();

                        productFragment.offerFragments.add(fragment);
                        lastItemFragment = fragment;
                    }

                    if (lastItemFragment != null) {
                        // The last offer has no bottom bar, so no separator follows the final row.
                        lastItemFragment.hideBottombar();
                    }

                    if (offerCounter <= 0) {
                        offersContainer.setVisibility(View.GONE);
                    } else {
                        offersContainer.setVisibility(View.VISIBLE);
                    }

                    // A matched stock's cover replaces the product cover. When no matched stock
                    // has one, the product cover is restored, undoing an earlier stock's image.
                    if (stockCover != null) {
                        productFragment.applyCover(stockCover, stockGallery);
                    } else {
                        productFragment.applyCover(productFragment.product.getCover(), productFragment.product.getGallery());
                    }

                    // Commits allowing state loss because this runs asynchronously and may come
                    // after the activity has saved its state, where a plain `commit` would throw.
                    ft.commitAllowingStateLoss();
                }
            }
        };
        this.priceTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Adds the views in the map's insertion order, which is the order of `getRelatedUrls`, not the
     * order the responses arrived.
     */
    private void addRelatedProductViews() {
        // Adding here all views for related products
        View view = getView();
        if (view == null) {
            return;
        }
        ViewGroup relatedProductsView = (ViewGroup) view.findViewById(R.id.product_detail_related_products_container);

        // Null entries are skipped, although the caller only invokes this after checking that none
        // remain.
        for (Map.Entry<String, View> viewEntry : this.relatedProductsViewMap.entrySet()) {
            View v = viewEntry.getValue();
            if (v != null) {
                relatedProductsView.addView(v);
            }
        }
    }

    /**
     * Starts one ecommerce load per related URL and publishes the sections only once every
     * relation has answered, so they appear together and in a fixed order. With no related URLs,
     * nothing is loaded and the field stays an empty map.
     */
    private void buildRelatedProducts() {
        final LayoutInflater inflater = this.getActivity().getLayoutInflater();

        LinkedHashMap<String, String> relatedUrls = this.product.getRelatedUrls();
        this.relatedProductsViewMap = new LinkedHashMap<>();

        // This local map is shared by the callbacks; the field is assigned only when the local map
        // is complete.
        final LinkedHashMap<String, View> relatedProductsViewMap = new LinkedHashMap<>();

        // Setting Null to each entry in relatedProductViewMap to keep track when all related product views are LOADED
        for (Map.Entry<String, String> entry : relatedUrls.entrySet()) {
            final String relationName = entry.getKey();

            // A null entry marks a relation whose response has not arrived yet.
            relatedProductsViewMap.put(relationName, null);
        }

        for (Map.Entry<String, String> entry : relatedUrls.entrySet()) {
            final String relationName = entry.getKey();
            String relatedUrl = entry.getValue();

            final ProductDetailFragment productFragment = this;

            OptimumApplication.getInstance().getOptimumProxy().startLoadEcommerce(getActivity(), relatedUrl, null, new OptimumProxy.JsonResultCallback() {
                @Override
                public void call(JSONObject json) {
                    JSONArray jsonResult = json.optJSONArray("result");

                    // Parses the `result` array of the response into products for this relation.
                    final ArrayList<Product> products = Product.createList(jsonResult);

                    View relatedItems = inflater.inflate(R.layout.product_related_items, null);
                    // consume clicks on related items so they do not reach the views underneath
                    relatedItems.setClickable(true);

                    TextView relationNameTextView = (TextView) relatedItems.findViewById(R.id.product_related_items_relation_name);
                    ViewGroup viewGroup = (ViewGroup) relatedItems.findViewById(R.id.product_related_items_container);
                    // The inner container also consumes clicks, like its parent above.
                    viewGroup.setClickable(true);

                    relationNameTextView.setText(relationName);

                    for (int i = 0; i < products.size(); i++) {
                        final Product product = products.get(i);
                        View relatedItem = inflater.inflate(R.layout.product_related_item,null);
                        NetworkImageView relatedItemImage = (NetworkImageView) relatedItem.findViewById(R.id.product_related_item_image);
                        TextView relatedItemTitle = (TextView) relatedItem.findViewById(R.id.product_related_item_title);
                        TextView relatedItemDescr = (TextView) relatedItem.findViewById(R.id.product_related_item_description);
                        View relatedItemRow = relatedItem.findViewById(R.id.product_related_item_full_bottom_row);

                        if (product.getCover() != null) {
                            // Requests the cover at the size given by this suffix.
                            relatedItemImage.setImageUrl(product.getCover().getUrl("290X290Fcropped.jpg"),
                                    OptimumApplication.getInstance().getOptimumProxy().getImageLoader());
                        }
                        // Converts HTML titles and descriptions to trimmed plain text.
                        relatedItemTitle.setText(Html.fromHtml(product.getTitle()).toString().trim());
                        relatedItemDescr.setText(Html.fromHtml(product.getDescription()).toString().trim());
                        // Removing bottom line in related item if it is the last one
                        if (i == (products.size() - 1)) {
                            relatedItemRow.setVisibility(View.GONE);
                        }

                        relatedItem.setClickable(true);
                        // Opens a new product detail for the related product, passing on this
                        // fragment's features and shops so the new screen has the same lookups.
                        relatedItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.println(Log.ASSERT, this.getClass().getSimpleName(), "Click on relatedItem");

                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(product.getJson());
                                ProductDetailIntent intent = new ProductDetailIntent(productFragment.getActivity(), product.getTitle(), product, features, sedi);

                                productFragment.getActivity().startActivity(intent);
                            }
                        });

                        viewGroup.addView(relatedItem);
                    }

                    // If the fragment was detached before the response arrived, this relation is
                    // not stored and the shared map keeps its null for it.
                    if (productFragment.getActivity() == null) {
                        return;
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each relation section gets a 20 dp top margin and no other margins.
                    params.setMargins(Utils.convertDpToPixel(0, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(0, getActivity()), Utils.convertDpToPixel(0, getActivity()));
                    relatedItems.setLayoutParams(params);

                    // Adding related item view to relatedProductsViewMap by relation name
                    relatedProductsViewMap.put(relationName, relatedItems);

                    // check whether all related product views are loaded
                    boolean allLoaded = true;
                    // Stops at the first relation still waiting for its response.
                    for (Map.Entry<String, View> viewEntry : relatedProductsViewMap.entrySet()) {
                        if (viewEntry.getValue() == null) {
                            allLoaded = false;
                            break;
                        }
                    }

                    // Only the callback that fills the last pending relation publishes the map and
                    // attaches every section.
                    if (allLoaded) {
                        productFragment.relatedProductsViewMap = relatedProductsViewMap;
                        productFragment.addRelatedProductViews();
                    }

                }
            });
        }
    }


    /**
     * Loads the "more info" posts for this product's id, then builds one block per post, each with
     * its attachments as tappable links. An empty result hides the whole section.
     */
    private void buildMoreInfo() {
        ArrayList<Integer> productsIds = new ArrayList<>();
        productsIds.add(this.product.getId());

        final ProductDetailFragment productFragment = this;
        OptimumApplication.getInstance().getOptimumProxy().startLoadMoreInfo(this.getActivity(), productsIds, new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray jsonArray) {
                ArrayList<Post> posts = Post.createList(jsonArray);

                // The view may be gone by the time the response arrives, so it is checked before
                // being hidden.
                if (posts.size() <= 0) {
                    if (productFragment.getView() != null) {
                        productFragment.getView().findViewById(R.id.product_detail_more_info_container).setVisibility(View.GONE);
                    }
                } else {
                    // Building the blocks needs the activity's inflater, so nothing is built once
                    // the fragment is detached.
                    if (productFragment.getActivity() == null) {
                        return;
                    }
                    for (Post post : posts) {
                        LayoutInflater inflater = productFragment.getActivity().getLayoutInflater();
                        final View moreInfoItem = inflater.inflate(R.layout.product_more_info_item, null);

                        TextView moreInfoTitle = (TextView)moreInfoItem.findViewById(R.id.product_more_info_title);
                        TextView moreInfoDescription = (TextView)moreInfoItem.findViewById(R.id.product_more_info_description);

                        moreInfoTitle.setText(Html.fromHtml(post.getTitle()));
                        moreInfoDescription.setText(Html.fromHtml(post.getDescription()));

                        // Posts in the "video-gallery" category show only their title; the
                        // description view is hidden.
                        if (post.getCategoria().equalsIgnoreCase("video-gallery")) {
                            moreInfoDescription.setVisibility(View.GONE);
                        }

                        if (post.getAttachments().size() <= 0) {
                            Log.println(Log.ASSERT, productFragment.getClass().getSimpleName(), "No attachments for this \"More Info\" block");
                            moreInfoItem.findViewById(R.id.product_more_info_attachments_container).setVisibility(View.GONE);
                        } else {
                            final ViewGroup attachmentsContainer = (ViewGroup) moreInfoItem.findViewById(R.id.product_more_info_attachments_container);
                            attachmentsContainer.setVisibility(View.VISIBLE);

                            // Clears the container before adding attachments, so it holds only
                            // this post's attachments.
                            attachmentsContainer.removeAllViews();

                            for (Post.Attachment attachment : post.getAttachments()) {
                                LinearLayout attachmentItem = (LinearLayout) inflater.inflate(R.layout.post_attachment_item, null);
                                final TextView anchorView = (TextView) attachmentItem.findViewById(R.id.post_attachment_item_anchor);
                                ImageView image = (ImageView) attachmentItem.findViewById(R.id.post_attachment_item_image);
                                String anchorLabel = attachment.getLabel();

                                // The icon is tinted with the primary dark text color, whichever
                                // drawable it gets below.
                                image.setColorFilter(ProductDetailFragment.this.getResources().getColor(R.color.textColorPrimaryDark), PorterDuff.Mode.SRC_ATOP);

                                // Any URL containing "http" first gets the external-link icon and
                                // default label. The video and PDF checks below then override
                                // both, so a PDF link ends up with the PDF icon and download
                                // label.
                                if (attachment.getUrl().toLowerCase().contains("http") || attachment.getUrl().toLowerCase().contains("https")) {
                                    image.setImageDrawable(ProductDetailFragment.this.getResources().getDrawable(R.drawable.o_external_link));

                                    if (attachment.getLabel().isEmpty()) {
                                        anchorLabel = ProductDetailFragment.this.getString(R.string.attachment);
                                    }
                                }

                                // Video hosts take precedence over the PDF check; an empty label
                                // is replaced by the matching default text.
                                if (attachment.getUrl().toLowerCase().contains("youtube.com") || attachment.getUrl().toLowerCase().contains("vimeo.com") || attachment.getUrl().toLowerCase().contains("youtu.be")) {
                                    image.setImageDrawable(ProductDetailFragment.this.getResources().getDrawable(R.drawable.o_video_camera));

                                    if (attachment.getLabel().isEmpty()) {
                                        anchorLabel = ProductDetailFragment.this.getString(R.string.go_to_video);
                                    }
                                } else if (attachment.getUrl().toLowerCase().endsWith(".pdf")) {
                                    image.setImageDrawable(ProductDetailFragment.this.getResources().getDrawable(R.drawable.o_pdf));

                                    if (attachment.getLabel().isEmpty()) {
                                        anchorLabel = ProductDetailFragment.this.getString(R.string.download_pdf);
                                    }
                                }

                                // Tapping the icon triggers the same click handling as the link
                                // text.
                                image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        anchorView.performClick();
                                    }
                                });

                                // Builds an HTML anchor from the URL and label.
                                // `LinkMovementMethod` makes the link inside the text view respond
                                // to taps.
                                anchorView.setText(Html.fromHtml("<a href=\"" + attachment.getUrl() + "\">" + anchorLabel + "</a>" + "\n"));
                                anchorView.setMovementMethod(LinkMovementMethod.getInstance());

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Each attachment row is separated from the previous one by the
                                // module's bottom-margin dimension.
                                lp.setMargins(0, ProductDetailFragment.this.getResources().getDimensionPixelSize(R.dimen.post_detail_module_marginBottom), 0, 0);

                                attachmentsContainer.addView(attachmentItem, lp);
                            }
                        }

                        // Adding view to the root
                        if (productFragment.getView() != null) {
                            // Blocks are added only while the fragment's view still exists, each
                            // with a top margin taken from the same dimension resource.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, (int)productFragment.getResources().getDimension(R.dimen.post_detail_module_marginBottom), 0, 0);
                            ViewGroup viewGroup = (ViewGroup)productFragment.getView().findViewById(R.id.product_detail_more_info_container);
                            viewGroup.addView(moreInfoItem, params);
                        }
                    }
                }
            }
        });
    }
}
