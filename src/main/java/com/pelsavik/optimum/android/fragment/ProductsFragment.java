/*
 * Shows a paged grid of shop products fetched through OptimumProxy, with an optional category,
 * sort, filters and search; changing any of them restarts loading from the first page. Each change
 * calls resetPagination, which bumps a request sequence and resets start, and then
 * startLoadProducts, which waits half a second in an AsyncTask and cancels any earlier wait, so
 * rapid changes end in one request. retrieveProducts sends the query built by buildEcommerceParams
 * and drops any reply with a stale sequence; the first page replaces the grid and later pages are
 * appended. Scrolling to the last item of the current page advances start and loads the next page.
 * Each successful reply also updates the features and shops passed to product details, checks cart
 * stock and notifies listeners.
 */
package com.pelsavik.optimum.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.ecommerce.ProductDetailIntent;
import com.pelsavik.optimum.android.helper.CardAdapter;
import com.pelsavik.optimum.android.helper.CardHolder;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.CartButtonManager;
import com.pelsavik.optimum.android.helper.ecommerce.EcommerceUtils;
import com.pelsavik.optimum.android.helper.ecommerce.Feature;
import com.pelsavik.optimum.android.helper.ecommerce.Product;
import com.pelsavik.optimum.android.helper.ecommerce.Shop;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsFragment extends Fragment {

    /**
     * Pending delayed load, kept so that a newer request can cancel it before it fires.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    /**
     * Receives the features of each successfully parsed reply.
     */
    public interface Listener {
        void onFeaturesReceived(Collection<Feature> features);
    };

    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    private View loader;
    private TextView title;
    private RecyclerView list;
    private CardAdapter<Product> adapter;
    /**
     * start and limit describe the current page window: start is the offset of the last requested
     * page, and limit is the page size from the e-commerce manager.
     */
    private Integer start;
    private Integer limit;
    /**
     * Total reported by the last successful reply. It is 0 until then, which blocks paging on
     * scroll.
     */
    private Integer lastTotal;
    /**
     * Bumped on every reset; a reply carrying an older value belongs to a superseded query and is
     * ignored.
     */
    private int requestSeq;
    private String categoryIds;
    private String sort;
    private HashMap<String, String> filters = new HashMap<String, String>();
    private String search;
    private String titleText;
    /**
     * Replaced by each successful reply and handed to the product detail screen.
     */
    private Collection<Feature> features = new ArrayList<Feature>();
    private Collection<Shop> sedi = new ArrayList<Shop>();
    private CartButtonManager cartButtonManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View postsView = inflater.inflate(R.layout.products_fragment, container, false);
        // Pagination is set up here, before onViewCreated starts the first load, because the
        // scroll check and the request parameters read start and limit.
        resetPagination();
        return postsView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Its pause, resume and destroy calls below follow this fragment's lifecycle, so it exists
        // only between onViewCreated and onDestroyView.
        cartButtonManager = new CartButtonManager(getActivity(), view);

        loader = view.findViewById(R.id.products_fragment_loader);

        title = (TextView) view.findViewById(R.id.products_fragment_title);

        list = (RecyclerView) view.findViewById(R.id.products_fragment_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(
                new GridLayoutManager(
                        getActivity(),
                        getResources().getInteger(R.integer.post_mosaic_columns)
                )
        );

        initAdapter();

        startLoadProducts();
    }

    @Override
    public void onPause() {
        super.onPause();
        cartButtonManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cartButtonManager.resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cartButtonManager.destroy();
    }

    /**
     * Duplicates are ignored, so a listener is notified once per reply.
     */
    public void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    private void initAdapter() {
        final ProductsFragment fragment = this;
        adapter = new CardAdapter<Product>(new CardAdapter.CardClickListener<Product>() {
            @Override
            public void call(CardHolder<Product> cardHolder, View cardView, CardAdapter adapter) {
                Product p = cardHolder.getItem();
                JSONArray json = new JSONArray();
                json.put(p.getJson());
                // The detail screen gets the features and shops of the latest successful reply.
                ProductDetailIntent intent = new ProductDetailIntent(getActivity(), p.getTitle(), p, fragment.features, fragment.sedi);
                fragment.getActivity().startActivity(intent);
            }
        });
        list.setAdapter(adapter);
        list.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                            int itemPosition = lm.findLastCompletelyVisibleItemPosition();
                            // This is the last index of the current page: start 20 with limit 20
                            // gives 39. The next page loads only when item 39 is fully visible and
                            // the total reported by the server exceeds 40; start then becomes 40.
                            int lastIdx = fragment.start + fragment.limit - 1;
                            if (itemPosition == lastIdx && fragment.lastTotal > lastIdx + 1) {
                                fragment.start = fragment.limit + fragment.start;
                                fragment.startLoadProducts();
                            }
                        }
                    }
                }
        );
    }

    private void startLoadProducts() {
        if (list != null) {
            // Cancelling with interrupt ends the sleep early, and a cancelled AsyncTask skips
            // onPostExecute, so only the task scheduled last goes on to fetch.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            final ProductsFragment self = this;

            loadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // aspetta un po' per evitare troppi reload quando si ciccia più velocemente di quanto riesca ad inviare al server
                        Thread.sleep(500);
                    } catch (InterruptedException e) {}
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    self.retrieveProducts();
                }
            };

            // The serial executor runs these waits one after another in the process-wide AsyncTask
            // queue.
            loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. The sequence captured below is compared in the
     * callback, so a reply for an older query, such as one sent before a sort change, is discarded
     * without touching the grid or hiding the loader.
     */
    private void retrieveProducts() {
        loader.setVisibility(View.VISIBLE);
        OptimumProxy op = OptimumApplication.getInstance().getOptimumProxy();

        final ProductsFragment self = this;
        final int seq = requestSeq;

        op.startLoadEcommerce(getActivity(), buildEcommerceParams(), new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject json) {
                if (seq != self.requestSeq) {
                    return;
                }
                // The heading shows only for a non-empty category title with no active search;
                // otherwise it is hidden and emptied.
                if (self.titleText != null && !self.titleText.isEmpty() && (self.search == null || self.search.isEmpty())) {
                    self.title.setVisibility(View.VISIBLE);
                    self.title.setText(self.titleText);
                } else {
                    self.title.setVisibility(View.GONE);
                    self.title.setText("");
                }
                EcommerceUtils.EcommerceResult r = EcommerceUtils.parseEcommerceResult(json);
                // On a parse failure the page offset steps back. With limit 20, a failed page at
                // start 40 leaves start at 20, so scrolling to item 39 requests start 40 again.
                if (r == null) {
                    OptimumApplication.getInstance().showError(R.string.generic_network_error_message);
                    if (self.start > 0) {
                        self.start -= self.limit;
                    }
                }
                else {
                    self.lastTotal = r.getTotal();

                    ArrayList<Product> productList = r.getProducts();
                    // A page past the first is appended; the first page replaces the list and
                    // scrolls back to the top.
                    if (self.start > 0) {
                        self.adapter.appendItems(productList);
                    }
                    else {
                        self.adapter.setItems(productList);
                        if (productList.size() > 0) {
                            self.list.scrollToPosition(0);
                        }
                    }

                    self.adapter.notifyDataSetChanged();

                    self.features = r.getFeatures().values();
                    self.sedi = r.getShops().values();

                    Cart cart = OptimumApplication.getInstance().getCart();
                    cart.checkStocks(getActivity(), r);

                    for (Listener l : self.listeners) {
                        l.onFeaturesReceived(self.features);
                    }
                }
                self.loader.setVisibility(View.GONE);
            }
        });
    }

    private HashMap<String, String> buildEcommerceParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        // start is sent only together with limit; resetPagination sets both.
        if (limit != null) {
            params.put("_start", start.toString());
            params.put("_limit", limit.toString());
        }

        if (sort != null && !sort.isEmpty()) {
            params.put("_order_by", sort);
        }

        // Each filter becomes its own parameter, with its key prefixed by _ft_.
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            params.put(String.format("_ft_%1s", filter.getKey()), filter.getValue());
        }

        // A non-empty search is sent instead of the category ids, never together with them.
        if (search != null && !search.isEmpty()) {
            params.put("_search", search);
        }
        else if (categoryIds != null && !categoryIds.isEmpty()) {
            params.put("categoria_id", categoryIds);
        }

        return params;
    }

    /**
     * Collects the node id and then, depth first, the ids of every descendant, so category 5 with
     * children 7 and 9 gives 5, 7, 9.
     */
    private void extractIdList(MenuEntry me, ArrayList<String> ids) {
        ids.add(String.valueOf(me.getNodeId()));
        for (MenuEntry meChild : me.getChildren()) {
            extractIdList(meChild, ids);
        }
    }

    /**
     * A null entry clears both the category ids and the title, so products are listed without a
     * category condition and the heading is hidden.
     */
    public void setCategory(MenuEntry meCategory) {
        categoryIds = null;
        titleText = "";
        if (meCategory != null) {
            titleText = meCategory.getTitle();
            ArrayList<String> ids = new ArrayList<String>();
            extractIdList(meCategory, ids);
            categoryIds = StringUtils.join(ids, ",");
        }
        resetPagination();
        startLoadProducts();
    }

    public void setSort(String sort) {
        this.sort = sort;
        resetPagination();
        startLoadProducts();
    }

    private void resetPagination() {
        requestSeq++;
        start = 0;
        limit = OptimumApplication.getInstance().getEcommerceManager().getPageSize();
        lastTotal = 0;
    }

    public void setFilters(HashMap<String, String> filters) {
        this.filters = filters;
        resetPagination();
        startLoadProducts();
    }

    public void setSearch(String search) {
        // Reloads unless both the old and the new search are empty strings, so clearing an already
        // empty search does not restart loading; a null on either side always reloads.
        if (search == null || ! search.isEmpty() || this.search == null || ! this.search.isEmpty()) {
            this.search = search;
            resetPagination();
            startLoadProducts();
        }
    }
}
