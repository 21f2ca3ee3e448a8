/*
 * Robolectric tests for the shop: browsing the catalogue, category and feature filters, search and
 * sort, the product detail with its offers, and the app-wide cart, all run against the stub
 * server. Most tests start from openShop, which logs in, opens the shop and waits for the first
 * page of cards. Helpers find views by walking the view tree and read the cart straight from the
 * application. Tests that change stock quantities hold the server state's lock while writing and
 * put the old quantities back in a finally block, so later tests see the catalogue unchanged.
 */
package com.fennera.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavik.android.Observable;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.CartActivity;
import com.pelsavik.optimum.android.activity.ECommerceActivity;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.LoginActivity;
import com.pelsavik.optimum.android.activity.ProductDetailActivity;
import com.pelsavik.optimum.android.fragment.DescriptionFragment;
import com.pelsavik.optimum.android.fragment.GalleryThumbsFragment;
import com.pelsavik.optimum.android.helper.ecommerce.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The shop (menu node "Online shop"): catalogue, filters, product detail and the cart, against the
 * catalogue of stubs/server/data/products.json (56 products; fennera pages by 50).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTestCase {

    @Test
    public void catalogueShowsFirstPageThenNextOnScroll() {
        ECommerceActivity shop = openShop();
        RecyclerView list = productList(shop);
        assertEquals(Arrays.asList("Piedmont toma", "Roccaverano robiola"), cardTitles(shop).subList(0, 2));
        // Child 0 is the first card laid out, so its texts show how the card renders the unit
        // price.
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("Piedmont toma", "from", "€ 16.00 / kg")));

        // Scrolling near the end of the first page makes the list ask for the next page; waiting
        // for 56 cards shows that the page was appended rather than replacing the first.
        list.smoothScrollToPosition(49);
        waitForCards(shop, 56);

        assertEquals(Arrays.asList("Farfalle", "Linguine", "Lasagne"),
                Arrays.asList(cardTitles(shop).get(49), cardTitles(shop).get(50), cardTitles(shop).get(55)));
    }

    @Test
    public void categoryShowsItsWholeSubtree() {
        ECommerceActivity shop = openShop();

        clickCategory(shop, "Pantry");

        // The category's own products and those of its subcategories add up to 36 cards, so the
        // assertions expect nested categories to be included.
        waitForCards(shop, 36);
        assertTrue(cardTitles(shop).containsAll(Arrays.asList("Bagna cauda", "Tajarin")));
        assertFalse(cardTitles(shop).contains("Piedmont toma"));
        assertEquals(Collections.singletonList("Pantry"), texts(shop.findViewById(R.id.products_fragment_title)));
    }

    @Test
    public void featureFilterNarrowsTheCategoryUntilAnotherIsPicked() {
        ECommerceActivity shop = openShop();
        clickCategory(shop, "Cheeses");
        waitForCards(shop, 12);
        assertEquals(Arrays.asList("Ageing", "Milk"), filterLabels(shop));

        choose(filterSpinner(shop, "Ageing"), "Aged");

        // Choosing "Aged" leaves 5 of the 12 cheeses, in the catalogue's order.
        waitForCards(shop, 5);
        assertEquals(Arrays.asList("Piedmont toma", "Castelmagno", "Aged Bra", "Parmigiano Reggiano 24 months",
                "Sheep sola"), cardTitles(shop));

        // Pantry has no features: the cheese filter goes with the cheeses.
        clickCategory(shop, "Pantry");
        waitForCards(shop, 36);
        // The filter rows are rebuilt from the new category's features, so none are left.
        assertEquals(Collections.emptyList(), filterLabels(shop));
    }

    @Test
    public void searchLooksBeyondCategoryAndFilters() {
        ECommerceActivity shop = openShop();
        clickCategory(shop, "Cheeses");
        waitForCards(shop, 12);
        choose(filterSpinner(shop, "Ageing"), "Aged");
        waitForCards(shop, 5);
        MenuItem searchItem = menu(shop).findItem(R.id.ecommerce_menu_search);
        MenuItemCompat.expandActionView(searchItem);

        ((SearchView) MenuItemCompat.getActionView(searchItem)).setQuery("cugn", true);

        // The query finds a pantry product while Cheeses and "Aged" are still selected, so search
        // ignores both.
        waitForCards(shop, 1);
        assertEquals(Collections.singletonList("Cugnà grape mustard"), cardTitles(shop));
        assertEquals(View.GONE, shop.findViewById(R.id.products_fragment_title).getVisibility());
        // The search also resets the spinner to its blank first item, which is why collapsing
        // below brings back all 12 cheeses rather than the 5 aged ones.
        assertEquals("", filterSpinner(shop, "Ageing").getSelectedItem().toString());

        MenuItemCompat.collapseActionView(searchItem);
        waitForCards(shop, 12);
    }

    @Test
    public void sortOrdersTheListUntilTappedAgain() {
        final ECommerceActivity shop = openShop();
        Menu menu = menu(shop);

        // The sort item toggles: the first tap orders by price from highest, and a second tap on
        // the same item restores the catalogue order and unchecks it.
        menu.performIdentifierAction(R.id.ecommerce_menu_sort_by_price_descending, 0);

        waitUntil("the dearest first", () -> cardTitles(shop).get(0).equals("Bra sausage"));
        assertEquals(Arrays.asList("Bra sausage", "Rabbit tuna", "Agnolotti del plin"), cardTitles(shop).subList(0, 3));
        assertTrue(menu.findItem(R.id.ecommerce_menu_sort_by_price_descending).isChecked());

        menu.performIdentifierAction(R.id.ecommerce_menu_sort_by_price_descending, 0);
        waitUntil("the catalogue's order", () -> cardTitles(shop).get(0).equals("Piedmont toma"));
        assertFalse(menu.findItem(R.id.ecommerce_menu_sort_by_price_descending).isChecked());
    }

    @Test
    public void productOffersFollowTheChosenFeature() {
        final ProductDetailActivity detail = openProduct(openShop(), "Piedmont toma");
        // A product opens with one offer for its default feature value; choosing another value
        // reloads the offers for that value.
        waitUntil("the fresh offer", () -> offers(detail).size() == 1);
        assertTrue(texts(offers(detail).get(0)).containsAll(Arrays.asList("€ 16.00 / kg", "Sold by Fennera Centro",
                "Available: 4.0 kg")));

        choose(featureSpinner(detail, "Ageing"), "Aged");

        waitUntil("the aged offers", () -> offers(detail).size() == 2);
        // The asserted order puts the cheaper aged offer first, and only that offer's texts
        // include a "0.2 kg" quantity.
        assertTrue(texts(offers(detail).get(0)).containsAll(Arrays.asList("€ 19.50 / kg", "Sold by Fennera Mercato",
                "Available: 3.0 kg", "0.2 kg")));
        assertTrue(texts(offers(detail).get(1)).containsAll(Arrays.asList("€ 21.00 / kg", "Sold by Fennera Centro")));
    }

    @Test
    public void productDetailShowsTiedPostsAndRelatedProducts() {
        final ProductDetailActivity detail = openProduct(openShop(), "Piedmont toma");
        final View moreInfo = detail.findViewById(R.id.product_detail_more_info_container);
        final ViewGroup related = (ViewGroup) detail.findViewById(R.id.product_detail_related_products_container);
        // Posts and related products load separately, so the wait needs both containers to be
        // filled.
        waitUntil("posts and related products", () -> texts(moreInfo).size() > 0 && related.getChildCount() > 0);

        assertEquals(Arrays.asList("How toma is made", "From the evening milking to the ageing cellar.", "Data sheet",
                "In the cellar with the cheesemaker", "Watch the video"), trimmedTexts(moreInfo));
        assertEquals(Arrays.asList("Pairs well with", "Cugnà grape mustard", "Grape must mustard to pair with cheese.",
                "Chestnut honey", "Dark honey with a bitter note."), trimmedTexts(related));

        // The click goes to the nearest ancestor that has a click listener, since the title text
        // is not itself clickable.
        tappable(related, "Chestnut honey").performClick();
        assertEquals("Chestnut honey", openNext(ProductDetailActivity.class).getTitle().toString());
    }

    @Test
    public void turnedProductScreenLeavesNothingBehind() throws Exception {
        ProductDetailActivity detail = openProduct(openShop(), "Piedmont toma");
        // Listener counts are taken before the rotation so any extra registration made by the
        // recreated activity shows up as a difference.
        List<Integer> listeners = cartListeners();

        ProductDetailActivity turned = recreate(detail);

        // Equal counts mean the destroyed detail unregistered what it had registered, instead of
        // keeping listeners on the cart and the application.
        assertEquals(listeners, cartListeners());
        // The description and photo pages live in the detail and go with it.
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof DescriptionFragment || fragment instanceof GalleryThumbsFragment);
        }
    }

    /** How many listeners the app-wide cart and the subscriber changes keep. */
    private static List<Integer> cartListeners() throws Exception {
        // Both fields are private, so reflection reads them; each must be a List for the casts
        // below to work.
        Field cart = Observable.class.getDeclaredField("listeners");
        Field subscriber = OptimumApplication.class.getDeclaredField("subscriberChangeListeners");
        cart.setAccessible(true);
        subscriber.setAccessible(true);
        return Arrays.asList(((List<?>) cart.get(OptimumApplication.getInstance().getCart())).size(),
                ((List<?>) subscriber.get(OptimumApplication.getInstance())).size());
    }

    @Test
    public void addToCartPutsTheStockInItsShopsOrder() {
        final ProductDetailActivity detail = openProduct(openShop(), "Piedmont toma");
        waitUntil("the fresh offer", () -> offers(detail).size() == 1);
        choose(featureSpinner(detail, "Ageing"), "Aged");
        waitUntil("the aged offers", () -> offers(detail).size() == 2);

        // Each offer's add button puts a row into the order of that offer's shop, so two offers
        // from different shops give two orders with one row each.
        offers(detail).get(0).findViewById(R.id.product_detail_offer_addtocart_button).performClick();

        assertEquals(Collections.singletonList("302: 5003 x2"), cartRows());
        // The badge goes from 1 to 2 as the second row arrives in a second shop's order.
        assertEquals("1", badge(detail));

        offers(detail).get(1).findViewById(R.id.product_detail_offer_addtocart_button).performClick();

        assertEquals(Arrays.asList("302: 5003 x2", "301: 5002 x2"), cartRows());
        assertEquals("2", badge(detail));
    }

    @Test
    public void quantityChangeReplacesTheRowAndRemoveDropsIt() {
        synchronized (server.state()) {
            // The quantity is raised before the product opens, to the same number the "10.5 kg"
            // choice expects in the cart, and the finally block sets it back to 40.
            stock(5001).addProperty("qta", 105);
        }
        try {
            final ProductDetailActivity detail = openProduct(openShop(), "Piedmont toma");
            waitUntil("the fresh offer", () -> offers(detail).size() == 1);
            Spinner quantity = (Spinner) offers(detail).get(0).findViewById(R.id.product_detail_offer_qta);

            // A quantity choice replaces the row's quantity instead of adding a second row; the
            // assertions expect ten units per kilogram: 0.5 kg → 5, 10.5 kg → 105, 0.3 kg → 3.
            choose(quantity, "0.5 kg");
            assertEquals(Collections.singletonList("301: 5001 x5"), cartRows());
            choose(quantity, "10.5 kg");
            assertEquals(Collections.singletonList("301: 5001 x105"), cartRows());
            choose(quantity, "0.3 kg");
            assertEquals(Collections.singletonList("301: 5001 x3"), cartRows());

            detail.findViewById(R.id.cart_button).performClick();
            CartActivity cart = openNext(CartActivity.class);
            assertTrue(texts(cart.findViewById(R.id.fragment_container)).contains("0.3 kg"));
            // Deleting the only row empties the cart, and the badge on the still-open detail drops
            // to "0".
            cart.findViewById(R.id.product_detail_offer_button_delete).performClick();

            assertEquals(Collections.emptyList(), cartRows());
            assertEquals("0", badge(detail));
        } finally {
            synchronized (server.state()) {
                stock(5001).addProperty("qta", 40);
            }
        }
    }

    @Test
    public void refreshAtStartDropsWhatIsNoLongerSoldAndClampsTheRest() throws Exception {
        final ProductDetailActivity detail = openProduct(openShop(), "Piedmont toma");
        waitUntil("the fresh offer", () -> offers(detail).size() == 1);
        choose(featureSpinner(detail, "Ageing"), "Aged");
        waitUntil("the aged offers", () -> offers(detail).size() == 2);
        offers(detail).get(0).findViewById(R.id.product_detail_offer_addtocart_button).performClick();
        offers(detail).get(1).findViewById(R.id.product_detail_offer_addtocart_button).performClick();
        assertEquals(Arrays.asList("302: 5003 x2", "301: 5002 x2"), cartRows());
        synchronized (server.state()) {
            // With both rows at quantity 2, the stock set to 0 should lose its row at the next
            // start, and the stock set to 1 should be clamped from x2 to x1.
            stock(5003).addProperty("qta", 0);
            stock(5002).addProperty("qta", 1);
        }
        try {
            // The cart lives on in the application across the restart, so the refresh runs against
            // the rows added above.
            restartApp();

            final OptimumApplication application = (OptimumApplication) app();
            // The toast and the login come from separate background work, so the wait needs both
            // before checking the cart.
            waitUntil("the cart's refresh and Anna's login", () -> ShadowToast.getTextOfLatestToast() != null
                    && application.getSubscriber() != null && application.getSubscriber().isLogged());
            assertEquals(app().getString(R.string.cart_was_modified), ShadowToast.getTextOfLatestToast());
            assertEquals(Collections.singletonList("301: 5002 x1"), cartRows());
        } finally {
            synchronized (server.state()) {
                stock(5003).addProperty("qta", 30);
                stock(5002).addProperty("qta", 25);
            }
        }
    }

    @Test
    public void soldOutOfferCannotBeAdded() {
        final ProductDetailActivity detail = openProduct(openShop(), "Fresh goat cheese");
        // The offers list keeps a sold-out offer instead of hiding it; here it is the first of
        // two.
        waitUntil("both offers", () -> offers(detail).size() == 2);
        View soldOut = offers(detail).get(0);

        assertTrue(texts(soldOut).containsAll(Arrays.asList("Sold by Fennera Mercato", "Currently unavailable")));
        assertFalse(soldOut.findViewById(R.id.product_detail_offer_qta).isEnabled());
        // The add button is hidden and its disabled twin shown in its place, and the quantity
        // spinner is disabled too.
        assertEquals(View.GONE, soldOut.findViewById(R.id.product_detail_offer_addtocart_button).getVisibility());
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.product_detail_offer_addtocart_button_disable).getVisibility());
    }

    @Test
    public void shopNeedsALogin() {
        HomeActivity home = startApp();

        // No login precedes the click, so the shop activity starts, finishes at once and hands
        // over to the login screen.
        clickMenu(home, "Online shop");

        assertTrue(openNext(ECommerceActivity.class).isFinishing());
        nextStartedIntent(LoginActivity.class);
    }

    // ---------------------------------------------------------------------------------------------

    /** Home, Anna logged in, "Online shop" and its first page. */
    private static ECommerceActivity openShop() {
        HomeActivity home = startApp();
        logIn("anna@fennera.test", "anna2026");
        clickMenu(home, "Online shop");
        ECommerceActivity shop = openNext(ECommerceActivity.class);
        // 50 cards is one full first page, and the loader must be gone too, so callers start from
        // a settled list.
        waitForCards(shop, 50);
        return shop;
    }

    /** As a new process would: the application's singletons gone and not ready, then the launcher starts it. */
    private void restartApp() throws Exception {
        restartProcess();
        // Old toasts are cleared so that a later check of the latest toast sees only those shown
        // after the restart.
        ShadowToast.reset();
        startApp();
    }

    private static RecyclerView productList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.products_fragment_list);
    }

    private static void waitForCards(final ECommerceActivity shop, final int count) {
        // A count alone is not enough while a page is still loading: the loader must also be
        // hidden.
        waitUntil(count + " products", () -> productList(shop).getAdapter().getItemCount() == count
                && shop.findViewById(R.id.products_fragment_loader).getVisibility() == View.GONE);
    }

    /** The title of every card of the list, as its card shows it. */
    @SuppressWarnings("unchecked")
    private static List<String> cardTitles(ECommerceActivity shop) {
        RecyclerView list = productList(shop);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for every position, so cards that are not laid out
            // (all 56 after paging) are read too, not only the visible children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.card_caption)).getText().toString());
        }
        return titles;
    }

    private static ProductDetailActivity openProduct(ECommerceActivity shop, String title) {
        // Cards are looked up by the same titles cardTitles reads, so the title must match a
        // card's caption exactly.
        final int position = cardTitles(shop).indexOf(title);
        final RecyclerView list = productList(shop);
        list.scrollToPosition(position);
        // A holder exists only for a laid-out position, so the scroll must settle before the card
        // can be clicked.
        waitUntil("the card of " + title, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return openNext(ProductDetailActivity.class);
    }

    /** The action bar's menu (the options menu the activity built). */
    private static Menu menu(Activity activity) {
        return firstOf(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    private static void clickCategory(ECommerceActivity shop, String title) {
        // Headers are compared after trimming their titles; the first match is clicked, and nested
        // headers count because withId searches the whole menu tree.
        for (View header : withId(shop.findViewById(R.id.ecommerce_menu_fragment), R.id.ecommerce_menu_item_header)) {
            if (((TextView) header.findViewById(R.id.ecommerce_menu_item_title)).getText().toString().trim().equals(title)) {
                header.performClick();
                return;
            }
        }
        throw new AssertionError("no category " + title);
    }

    private static List<View> withId(View view, int id) {
        List<View> found = new ArrayList<>();
        // Depth-first, parent before children; the root itself counts and so does every nested
        // match.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(withId(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The view that a tap on that text reaches: the text itself or the nearest ancestor with a click listener. */
    private static View tappable(View view, String text) {
        // If the text is not found the loop never runs and the assertion error is thrown.
        for (View found = firstText(view, text); found != null; found = (View) found.getParent()) {
            if (found.hasOnClickListeners()) {
                return found;
            }
        }
        throw new AssertionError("nothing to tap on " + text);
    }

    private static View firstText(View view, String text) {
        // Matching is exact with no trimming; the first match in depth-first child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** {@link #texts}, each trimmed (HTML texts end with line breaks). */
    private static List<String> trimmedTexts(View view) {
        List<String> trimmed = new ArrayList<>();
        for (String text : texts(view)) {
            trimmed.add(text.trim());
        }
        return trimmed;
    }

    private static List<String> filterLabels(ECommerceActivity shop) {
        List<String> labels = new ArrayList<>();
        // Labels come back in layout order, which the tests compare as the order of the feature
        // rows.
        for (View label : withId(shop.findViewById(R.id.ecommerce_filter_root_layout), R.id.ecommerce_feature_filter_label)) {
            labels.add(((TextView) label).getText().toString());
        }
        return labels;
    }

    /** The spinner of the feature row with that label. */
    private static Spinner labelledSpinner(View container, String label) {
        for (View labelView : withId(container, R.id.ecommerce_feature_filter_label)) {
            if (((TextView) labelView).getText().toString().equals(label)) {
                // The spinner is looked up in the label's parent, so each label and its spinner
                // must sit in the same row layout.
                return (Spinner) ((View) labelView.getParent()).findViewById(R.id.ecommerce_feature_filter_spinner);
            }
        }
        throw new AssertionError("no feature " + label);
    }

    private static Spinner filterSpinner(ECommerceActivity shop, String label) {
        return labelledSpinner(shop.findViewById(R.id.ecommerce_filter_root_layout), label);
    }

    private static Spinner featureSpinner(ProductDetailActivity detail, String label) {
        return labelledSpinner(detail.findViewById(R.id.product_detail_feature_container), label);
    }

    /** Picks the item with that text, as a tap in the spinner's list would. */
    private static void choose(final Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(text)) {
                final int position = i;
                spinner.setSelection(position);
                // Waiting for layout as well as the position makes sure the new selection has been
                // laid out before the caller checks what it loaded.
                waitUntil("the choice of " + text, () -> !spinner.isLayoutRequested() && spinner.getSelectedItemPosition() == position);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static List<View> offers(ProductDetailActivity detail) {
        return children(detail.findViewById(R.id.product_detail_offers_container));
    }

    private static String badge(Activity activity) {
        return ((TextView) activity.findViewById(R.id.cart_button_badge)).getText().toString();
    }

    /** The rows of the logged subscriber's cart, order by order: "shop: stock xqty". */
    private static List<String> cartRows() {
        OptimumApplication application = (OptimumApplication) app();
        List<String> rows = new ArrayList<>();
        // Orders are read for the current subscriber only, so with nobody logged in the rows would
        // depend on what getOrders returns for that subscriber.
        for (Order order : application.getCart().getOrders(application.getSubscriber())) {
            for (int i = 0; i < order.getItems().length(); i++) {
                JSONObject row = order.getItems().optJSONObject(i);
                // optJSONObject and optInt do not throw when a key is missing; a missing stock_id
                // or quantity shows up as 0 in the row text.
                rows.add(order.getUniqueShopId() + ": " + row.optJSONObject(Order.ITEM).optInt("stock_id")
                        + " x" + row.optInt(Order.QTY));
            }
        }
        return rows;
    }
}
