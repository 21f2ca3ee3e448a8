/*
 * Robolectric tests that take a cart through the whole checkout against the stub server. The path
 * is the card picker, the delivery and payment rows, the terms check, the order summary, the
 * confirmation and finally My orders. keepServerState deep-copies the server's products, orders
 * and subscribers before each test, and restoreServerState puts them back afterwards. The tests
 * also use the copied orders list as the expected order count when nothing must be stored. The
 * helpers expect a fixed order of calls: cartOf logs in and fills the cart through the product
 * load, then chooseOptions runs, then goToSummary, and confirm waits until My orders shows the
 * sent order.
 */
package com.fennera.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.BraintreePaymentActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.CartActivity;
import com.pelsavik.optimum.android.activity.EditAdressesActivity;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.MyOrdersActivity;
import com.pelsavik.optimum.android.activity.OrderSummaryActivity;
import com.pelsavik.optimum.android.activity.SelectFidelityActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.CartIntent;
import com.pelsavik.optimum.android.helper.ecommerce.EcommerceUtils;
import com.pelsavik.optimum.android.helper.ecommerce.Product;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart, the checkout and the orders. Seed: Anna (101, purchase group "famiglia") has a gift card at
 * Fennera Centro (301) with 25.00 and one delivered order FN-7001 (orders.json); stock 5001 is Piedmont
 * toma at 301, 1.60 a hectogram, 40 hg in stock.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends AppTestCase {

    /**
     * Copies taken by keepServerState and written back by restoreServerState.
     */
    private final List<JsonObject> products = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    /**
     * Keeps the subscriber ids as keys, so putAll can restore each entry under its id.
     */
    private final Map<Integer, JsonObject> subscribers = new LinkedHashMap<>();

    @Before
    public void keepServerState() {
        synchronized (server.state()) {
            // Deep copies, so changes that a test or the server makes to the live objects do not
            // reach the saved state.
            for (JsonObject p : server.state().products) products.add(p.deepCopy());
            for (JsonObject o : server.state().orders) orders.add(o.deepCopy());
            for (Map.Entry<Integer, JsonObject> s : server.state().subscribers.entrySet()) subscribers.put(s.getKey(), s.getValue().deepCopy());
        }
    }

    @After
    public void restoreServerState() {
        synchronized (server.state()) {
            server.state().products.clear();
            server.state().products.addAll(products);
            server.state().orders.clear();
            server.state().orders.addAll(orders);
            // putAll overwrites each saved subscriber with its copy; unlike products and orders,
            // this map is not cleared first.
            server.state().subscribers.putAll(subscribers);
        }
    }

    @Test
    public void directOrderIsStoredAndOpensMyOrdersWithIt() {
        OrderSummaryActivity summary = checkout(annasCart(), "Via del Mercato 12, 8:00-19:30", "Pay on delivery");

        MyOrdersActivity myOrders = confirm(summary);

        JsonObject stored = lastOrder();
        // The new order gets the next code after FN-7001, and its price is in cents: 5 hg at 1.60
        // is 8.00, stored as "800".
        assertEquals(Arrays.asList("FN-7002", "nuovo", "101", "301", "directorder", "800"), Arrays.asList(text(stored, "code"),
                text(stored, "status"), text(stored, "subscriber_id"), text(stored, "sede_id"), text(stored, "tipo_pagamento"),
                text(stored, "prezzo")));
        List<View> shown = orderViews(myOrders);
        // The newest order comes first and is expanded; the older delivered order is collapsed.
        assertTrue(texts(shown.get(0)).containsAll(Arrays.asList("Order from Fennera Centro", "#FN-7002", "New", "Total: € 8.00")));
        assertTrue(texts(shown.get(1)).containsAll(Arrays.asList("#FN-7001", "Delivered")));
        assertEquals(View.VISIBLE, shown.get(0).findViewById(R.id.order_summary_layout_details_container).getVisibility());
        assertEquals(View.GONE, shown.get(1).findViewById(R.id.order_summary_layout_details_container).getVisibility());
    }

    @Test
    public void giftCreditLowersTheCardBalance() {
        CartActivity cart = annasCart();
        final View credit = cart.findViewById(R.id.cart_order_layout_use_gift_card_credit_wrap);
        chooseOptions(cart, "Via del Mercato 12, 8:00-19:30", "Pay with your card points");
        // The credit row shows only after the card's credit has loaded, so the test waits for it.
        waitUntil("the card's credit", () -> credit.getVisibility() == View.VISIBLE);
        assertEquals("- € 25.00", ((TextView) credit.findViewById(R.id.cart_order_layout_use_gift_card_credit_amount)).getText().toString());

        credit.findViewById(R.id.cart_order_layout_use_gift_card_credit_check).performClick();

        // The 25.00 credit covers the 8.00 order in full, so the total drops to zero.
        assertEquals("Total: € 0.00", ((TextView) cart.findViewById(R.id.cart_order_layout_total)).getText().toString());
        confirm(goToSummary(cart));
        synchronized (server.state()) {
            // The card balance goes from 2500 to 2500 - 800 = 1700 cents.
            assertEquals(1700, server.state().fidelities.get(1).get("amount").getAsInt());
            assertEquals("0", text(lastOrder(), "prezzo"));
        }
    }

    @Test
    public void unpaidBraintreePaymentSendsNoOrder() {
        final OrderSummaryActivity summary = checkout(annasCart(), "Via del Mercato 12, 8:00-19:30", "Pay by credit card");

        summary.findViewById(R.id.order_summary_layout_confirm_button).performClick();
        BraintreePaymentActivity dropIn = openNext(BraintreePaymentActivity.class);
        // The drop-in closes with no result set, so the summary receives RESULT_CANCELED.
        returnResult(summary, dropIn);

        // The client token carries the shop's esercente id 201, the value the finally block puts
        // back.
        assertTrue(dropIn.getIntent().getStringExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN").startsWith("sandbox_201_"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dropIn).getResultCode());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.order_summary_layout_confirm_button).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.order_summary_layout_loader).getVisibility());
        // Nothing was stored: the order count still equals the snapshot, and the cart keeps its
        // item.
        assertEquals(orders.size(), orderCount());
        assertEquals(1, ((OptimumApplication) app()).getCart().getItemCount(OptimumApplication.getInstance().getSubscriber()));

        // A refused token (the shop has no esercente the server knows) leaves Confirm to try again.
        JsonObject shop = serverPost(301);
        synchronized (server.state()) {
            shop.remove("esercente_id");
        }
        try {
            summary.findViewById(R.id.order_summary_layout_confirm_button).performClick();
            // The wait ends when the loader hides again, and no activity has been started for a
            // payment.
            waitUntil("the token refused", () -> summary.findViewById(R.id.order_summary_layout_loader).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, summary.findViewById(R.id.order_summary_layout_confirm_button).getVisibility());
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            synchronized (server.state()) {
                shop.addProperty("esercente_id", 201);
            }
        }
    }

    @Test
    public void refusedOrderShowsTheMessageOfItsErrorCode() {
        final OrderSummaryActivity summary = checkout(annasCart(), "Via del Mercato 12, 8:00-19:30", "Pay on delivery");
        synchronized (server.state()) {
            // The stock drops to 3 after the summary opens, below the 5 in the cart, so the server
            // refuses the order.
            stock(5001).addProperty("qta", 3);
        }

        summary.findViewById(R.id.order_summary_layout_confirm_button).performClick();

        // The refusal shows as a snackbar with the message of the server's error code; the order
        // count stays at the snapshot.
        waitUntil("the refusal", () -> snackbar(summary) != null);
        assertEquals(app().getString(R.string.ORDER_OUT_OF_STOCK), snackbar(summary));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.order_summary_layout_confirm_button).getVisibility());
        assertEquals(orders.size(), orderCount());
    }

    @Test
    public void editedDeliveryAddressReachesTheServersSubscriber() {
        OrderSummaryActivity summary = checkout(cartOf("marco@fennera.test", "marco2026"), "24/48h", "Pay on delivery");
        // The 102 account starts with no delivery address on the server.
        assertEquals("", deliveryAddress(summary));

        summary.findViewById(R.id.order_summary_layout_change_delivery_address_button).performClick();
        EditAdressesActivity edit = openNext(EditAdressesActivity.class);
        type(edit, R.id.edit_address_layout_field1, "Marco Bianchi");
        type(edit, R.id.edit_address_layout_field2, "Via Roma 1");
        type(edit, R.id.edit_address_layout_field4, "Fennera");
        type(edit, R.id.edit_address_layout_field5, "12070");
        final Subscriber before = OptimumApplication.getInstance().getSubscriber();
        // Going back from the edit screen sends the address to the server.
        edit.onBackPressed();

        // Two things are waited for: the new street on the server, and the app's subscriber object
        // replaced by the server's answer, which the identity check against before detects.
        waitUntil("the address on the server and its answer", () -> {
            synchronized (server.state()) {
                return "Via Roma 1".equals(text(server.state().subscribers.get(102).getAsJsonObject("info"), "spedizione_indirizzo_1"))
                        && OptimumApplication.getInstance().getSubscriber() != before;
            }
        });
        returnResult(summary, edit);
        // The summary shows the address as name, street, then "postcode - city" on separate lines.
        assertTrue(deliveryAddress(summary).startsWith("Marco Bianchi\nVia Roma 1\n12070 - Fennera"));
        assertTrue(summary.findViewById(R.id.order_summary_layout_confirm_button).isEnabled());
    }

    @Test
    public void cartShowsTheOrdersOfWhoeverLogsIn() {
        HomeActivity home = startApp();
        logIn("anna@fennera.test", "anna2026");
        putInCart(1001, 5001, 5);
        // After Subscriber.destroy, the second stock is added with no one logged in.
        Subscriber.destroy(app());
        putInCart(1001, 5003, 2);
        home.startActivity(new CartIntent(home, null));
        final View orders = openNext(CartActivity.class).findViewById(R.id.cart_layout_order_container);
        // The cart first shows the order of the shop that the second stock belongs to.
        assertEquals("Order from Fennera Mercato", texts(orders).get(0));

        // Anna logs in while the cart shows, and it shows her order.
        logIn("anna@fennera.test", "anna2026");

        // The same container view now shows shop 301's order, with no reopening of the cart.
        assertEquals("Order from Fennera Centro", texts(orders).get(0));
    }

    @Test
    public void cartIsEmptyAfterTheOrderLeftIt() throws Exception {
        confirm(checkout(annasCart(), "Via del Mercato 12, 8:00-19:30", "Pay on delivery"));

        // a new process reads the cart from its file
        restartProcess();
        HomeActivity home = startApp();
        // The login comes back by itself after the restart, and the cart depends on it.
        waitUntil("Anna's login", () -> OptimumApplication.getInstance().getSubscriber() != null
                && OptimumApplication.getInstance().getSubscriber().isLogged());
        home.startActivity(new CartIntent(home, null));
        CartActivity cart = openNext(CartActivity.class);

        // No order block is left, so the ordered items were removed from the stored cart.
        assertEquals(0, ((ViewGroup) cart.findViewById(R.id.cart_layout_order_container)).getChildCount());
    }

    // ---------------------------------------------------------------------------------------------

    /** Anna logged in with 0.5 kg of Piedmont toma from Fennera Centro in her cart, on the cart screen. */
    private static CartActivity annasCart() {
        return cartOf("anna@fennera.test", "anna2026");
    }

    private static CartActivity cartOf(String email, String password) {
        HomeActivity home = startApp();
        logIn(email, password);
        // Five units of stock 5001 of product 1001, that is 5 hectograms.
        putInCart(1001, 5001, 5);
        home.startActivity(new CartIntent(home, null));
        return openNext(CartActivity.class);
    }

    /** Adds the stock to the cart as an offer row of the product page does, after the page's refresh of the cart. */
    private static void putInCart(int productId, int stockId, int qty) {
        // A one-element array, so the callback lambda can hand the answer back while waitUntil
        // polls for it.
        final JSONObject[] answer = new JSONObject[1];
        HashMap<String, String> params = new HashMap<>();
        // The product id is sent as a bracketed list string, e.g. "[1001]".
        params.put("product_id", "[" + productId + "]");
        OptimumProxy.getInstance().startLoadEcommerce(app(), params, json -> answer[0] = json);
        waitUntil("product " + productId, () -> answer[0] != null);
        EcommerceUtils.EcommerceResult result = EcommerceUtils.parseEcommerceResult(answer[0]);
        OptimumApplication application = (OptimumApplication) app();
        application.getCart().checkStocks(app(), result);
        Product product = result.getProducts().get(0);
        // Only the stock with the given id is added; when the product has none, the cart stays as
        // it was.
        for (Stock stock : product.getStocks()) {
            if (stock.getStockId() == stockId) {
                application.getCart().addStock(app(), stock, qty, product.getTitle(), stock.buildSubtitleStock(result.getFeatures()),
                        product.getUnitSales(), product.getMinSales(), product.getStepSales(), stock.buildCoverUrl(product));
            }
        }
    }

    /** Checkout of the cart's order with the delivery and payment rows that show those texts, terms accepted, Go. */
    private static OrderSummaryActivity checkout(CartActivity cart, String delivery, String payment) {
        chooseOptions(cart, delivery, payment);
        return goToSummary(cart);
    }

    /** Checkout, the card picker's answer, then the delivery and payment rows that show those texts. */
    private static void chooseOptions(CartActivity cart, String delivery, String payment) {
        cart.findViewById(R.id.cart_order_layout_checkout).performClick();
        SelectFidelityActivity picker = openNext(SelectFidelityActivity.class);
        // The picker finishes itself; only then is its result handed back to the cart, and after
        // that the option rows are used.
        waitUntil("the card picker's answer", picker::isFinishing);
        returnResult(cart, picker);
        row(cart.findViewById(R.id.cart_order_layout_options_deliveries), delivery).performClick();
        row(cart.findViewById(R.id.cart_order_layout_options_payments), payment).performClick();
    }

    private static OrderSummaryActivity goToSummary(CartActivity cart) {
        // Go is asserted enabled only after the terms box is ticked; pressing it finishes the cart
        // and opens the summary.
        cart.findViewById(R.id.cart_order_layout_term_of_service_check).performClick();
        View go = cart.findViewById(R.id.cart_order_layout_go);
        assertTrue("Go is enabled", go.isEnabled());
        go.performClick();
        assertTrue(cart.isFinishing());
        return openNext(OrderSummaryActivity.class);
    }

    /** Confirms the order and waits for My orders, which opens once the order is sent. */
    private static MyOrdersActivity confirm(OrderSummaryActivity summary) {
        summary.findViewById(R.id.order_summary_layout_confirm_button).performClick();
        final MyOrdersActivity myOrders = openNext(MyOrdersActivity.class);
        // The wait needs both a hidden loader and at least one order view.
        waitUntil("the orders", () -> myOrders.findViewById(R.id.cart_layout_loader).getVisibility() == View.GONE
                && !orderViews(myOrders).isEmpty());
        return myOrders;
    }

    /** The child of the container whose texts include that one. */
    private static View row(View container, String text) {
        // Returns the first matching child; the error lists all of the container's texts.
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(container));
    }

    private static List<View> orderViews(Activity myOrders) {
        return children(myOrders.findViewById(R.id.cart_layout_order_container));
    }

    private static String deliveryAddress(Activity summary) {
        return ((TextView) summary.findViewById(R.id.order_summary_layout_delivery_address)).getText().toString();
    }

    private static void type(Activity activity, int fieldId, String text) {
        firstOf(activity.findViewById(fieldId), EditText.class).setText(text);
    }

    /** The text of the snackbar the activity shows, null when none. */
    private static String snackbar(Activity activity) {
        // No snackbar view exists before one is shown, hence null.
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static int orderCount() {
        synchronized (server.state()) {
            return server.state().orders.size();
        }
    }

    private static JsonObject lastOrder() {
        synchronized (server.state()) {
            // The most recently added order is the last one in the list.
            return server.state().orders.get(server.state().orders.size() - 1);
        }
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A missing field reads as "", so asserts compare absent fields as empty strings.
        return e == null ? "" : e.getAsString();
    }
}
