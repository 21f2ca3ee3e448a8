/*
 * Shows one order's seller, code, status, addresses, delivery and payment options, item rows,
 * discount and grand total, and drives the order's confirmation. Views are bound in onViewCreated
 * and then filled by applyOrder; setOrder also calls applyOrder, which does nothing until the
 * views exist, so an order can be set before the view is created. Confirming either places the
 * order at once (FIDELITY, DIRECTORDER) or first fetches a Braintree client token and opens the
 * drop-in screen, whose nonce comes back through onActivityResult before _placeOrder runs. Address
 * edits and the payment screen each store a fresh request code that onActivityResult matches and
 * clears. After a successful placement the order leaves the cart and the orders screen replaces
 * the current activity.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.EditAdressesIntent;
import com.pelsavik.optimum.android.events.ecommerce.MyOrdersIntent;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.DeliveryOption;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.ecommerce.PaymentOption;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.Random;

import org.json.JSONObject;

public class OrderSummaryFragment extends Fragment {

    /**
     * Request code of the address-edit activity that is still open, or null when none is;
     * onActivityResult compares it with the incoming code and clears it.
     */
    private Integer editAdressesRequestCode;
    /**
     * Set through setOrder, usually by create before any view exists.
     */
    private Order order;

    /**
     * UI element
     **/
    private TextView sellerTitle;
    private TextView codeText;
    private TextView statusText;
    private TextView deliveryTitle;
    private TextView deliverySubtitle;
    private TextView paymentTitle;
    private ViewGroup itemsContainer;
    private TextView grandTotal;
    private View expandButton;
    /**
     * Stays false, keeping the expand button hidden, until collapseDetails or expandDetails is
     * called.
     */
    private boolean expandButtonVisibility = false;
    /**
     * When true, the details container is hidden and the expand button is drawn at rotation 0;
     * when false it is shown at rotation 180.
     */
    private boolean detailCollapsed = false;
    private ViewGroup detailContainer;
    private ViewGroup addressesContainer;
    private TextView deliveryAddress;
    private View changeDeliveryAddressButton;
    private TextView invoiceAddress;
    private View changeInvoiceAddressButton;
    private View loaderview;
    private Button confirmButton;
    /**
     * Request code of the Braintree drop-in activity while it is open; null otherwise, so results
     * for other codes are ignored by that branch.
     */
    private Integer braintreePaymentRequestCode;
    private TextView appliedDiscount;
    private ViewGroup appliedDiscountWrap;

    /**
     * Looks the order up by id in the application's cart and delegates to create(Order).
     */
    public static OrderSummaryFragment create(String orderId) {
        OptimumApplication app = OptimumApplication.getInstance();
        Cart cart = app.getCart();
        return create(cart.getOrder(orderId));
    }

    /**
     * The order is set before the view exists, so applyOrder returns early here and the real
     * rendering happens in onViewCreated.
     */
    public static OrderSummaryFragment create(Order order) {

        OrderSummaryFragment fragment = new OrderSummaryFragment();
        fragment.setOrder(order);
        return fragment;
    }

    public OrderSummaryFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.order_summary_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.sellerTitle = (TextView) view.findViewById(R.id.order_summary_layout_title);
        this.codeText = (TextView) view.findViewById(R.id.order_summary_layout_code);
        this.statusText = (TextView) view.findViewById(R.id.order_summary_layout_status);
        this.deliveryTitle = (TextView) view.findViewById(R.id.order_summary_layout_delivery_title);
        this.deliverySubtitle = (TextView) view.findViewById(R.id.order_summary_layout_delivery_subtitle);
        this.paymentTitle = (TextView) view.findViewById(R.id.order_summary_layout_payment_title);
        this.itemsContainer = (ViewGroup) view.findViewById(R.id.order_summary_layout_items_container);

        this.grandTotal = (TextView) view.findViewById(R.id.order_summary_layout_total);
        this.addressesContainer = (ViewGroup) view.findViewById(R.id.order_summary_layout_addresses_container);

        this.deliveryAddress = (TextView) view.findViewById(R.id.order_summary_layout_delivery_address);
        this.changeDeliveryAddressButton = view.findViewById(R.id.order_summary_layout_change_delivery_address_button);
        // Captured so the anonymous listeners below can reach the fragment's fields and methods.
        final OrderSummaryFragment fragment = this;
        this.changeDeliveryAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new unique id is taken on each click so onActivityResult can tell this result
                // apart from a payment result; the editor gets an empty JSONObject as its starting
                // data.
                fragment.editAdressesRequestCode = OptimumApplication.getInstance().getUniqueId();
                Intent intent = new EditAdressesIntent(fragment.getActivity(), null, EditAddressesFragment.AddressType.SHIPPING, fragment.editAdressesRequestCode, new JSONObject());
                fragment.startActivityForResult(intent, fragment.editAdressesRequestCode);
            }
        });

        this.invoiceAddress = (TextView) view.findViewById(R.id.order_summary_layout_invoice_address);
        this.changeInvoiceAddressButton = view.findViewById(R.id.order_summary_layout_change_invoice_address_button);
        this.changeInvoiceAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment.editAdressesRequestCode = OptimumApplication.getInstance().getUniqueId();
                Intent intent = new EditAdressesIntent(fragment.getActivity(), null, EditAddressesFragment.AddressType.INVOICE, fragment.editAdressesRequestCode, new JSONObject());
                fragment.startActivityForResult(intent, fragment.editAdressesRequestCode);
            }
        });

        this.confirmButton = (Button) view.findViewById(R.id.order_summary_layout_confirm_button);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment.confirmOrder();
            }
        });

        this.loaderview = view.findViewById(R.id.order_summary_layout_loader);

        this.expandButton = view.findViewById(R.id.order_summary_layout_expand_button);
        // Hidden until applyDetailCollapsed decides from expandButtonVisibility.
        this.expandButton.setVisibility(View.GONE);
        this.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fragment.detailCollapsed) {
                    fragment.expandDetails();
                } else {
                    fragment.collapseDetails();
                }
            }
        });
        this.detailContainer = (ViewGroup) view.findViewById(R.id.order_summary_layout_details_container);

        this.appliedDiscountWrap = (ViewGroup) view.findViewById(R.id.order_summary_layout_applied_discount_wrap);
        this.appliedDiscount = (TextView) view.findViewById(R.id.order_summary_layout_applied_discount);
        // Hidden by default; applyAddresses shows it only when the order reports a positive
        // discount.
        this.appliedDiscountWrap.setVisibility(View.GONE);

        // Replays any collapse state set before the view existed, for example by a container that
        // called collapseDetails right after create.
        applyDetailCollapsed();

        // Views are now bound, so this call renders the order that setOrder could not render
        // earlier.
        applyOrder();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is cleared before its result is handled, so a second delivery of the
        // same code falls through both branches.
        if (null != this.editAdressesRequestCode && this.editAdressesRequestCode.equals(requestCode)) {
            
            this.editAdressesRequestCode = null;
            if (resultCode == Activity.RESULT_OK) {
                // reset set to true reloads both addresses from the subscriber profile, replacing
                // what the order held, so the edited data shows at once.
                applyAddresses(true);
            }
        } else if (null != this.braintreePaymentRequestCode && this.braintreePaymentRequestCode.equals(requestCode)) {

            this.braintreePaymentRequestCode = null;
            if (resultCode == Activity.RESULT_OK) {
                // The drop-in result carries the nonce under this extra key; its string is stored
                // on the order before placing it.
                PaymentMethodNonce nonce = (PaymentMethodNonce) data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                this.order.setBraintreeNonce(nonce.getNonce());
                // The loader shown in confirmOrder is still visible here; the callback inside
                // _placeOrder hides it.
                _placeOrder();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled payment only brings the confirm button back, with no message.
                this.loaderview.setVisibility(View.GONE);
                this.confirmButton.setVisibility(View.VISIBLE);
            } else {
                // Any other result code restores the button and shows the generic network error.
                this.loaderview.setVisibility(View.GONE);
                this.confirmButton.setVisibility(View.VISIBLE);
                OptimumApplication.getInstance().showSnackbar(getView(), R.string.generic_network_error_message);
            }
        }
    }

    /**
     * With reset false, only an address whose text is empty is filled from the subscriber; with
     * reset true both are replaced. It also refreshes the delivery option texts, the address
     * block's visibility, the total and the discount, then re-checks the confirm button, because
     * all of these can depend on the addresses.
     */
    private void applyAddresses(boolean reset) {

        OptimumApplication app = OptimumApplication.getInstance();
        Subscriber subscriber = app.getSubscriber();
        if (null != subscriber && (reset || this.order.getTextSpedizione().isEmpty())) {
            JSONObject ship = subscriber.getInfoSpedizione();
            this.order.setSpedizione(ship);
        }
        this.deliveryAddress.setText(this.order.getTextSpedizione());

        if (null != subscriber && (reset || this.order.getTextFatturazione().isEmpty())) {
            JSONObject inv = subscriber.getInfoFatturazione();
            this.order.setFatturazione(inv);
            // When the subscriber has no invoice data, the invoice address is copied from the
            // spedizione one.
            if (this.order.getTextFatturazione().isEmpty()) {
                this.order.setFatturazioneFromSpedizione();
            }
        }
        this.invoiceAddress.setText(this.order.getTextFatturazione());

        DeliveryOption option = this.order.getDeliveryOption();
        if (null != option) {
            // The title is computed from the items total and the spedizione country code, so it
            // reflects the address set just above.
            this.deliveryTitle.setText(option.getTitle(getResources(), this.order.getItemsTotal(), this.order.getSpedizioneCountryCode()));
            this.deliverySubtitle.setText(option.getExtraText(getResources()));
        }

        // For the RITIRO delivery method the whole address block is hidden; every other method
        // shows it.
        if (this.order.getDeliveryMethod() == DeliveryOption.Method.RITIRO) {
            this.addressesContainer.setVisibility(View.GONE);
        } else {
            this.addressesContainer.setVisibility(View.VISIBLE);
        }

        EcommerceManager em = OptimumApplication.getInstance().getEcommerceManager();
        String formatted = em.formatTotalOrder(this.order.getGrandTotal(true));
        if (this.order.getApplyingDiscount() > 0) {
            this.appliedDiscountWrap.setVisibility(View.VISIBLE);
            // The integer discount is formatted as a price with a leading minus, e.g. 250 becomes
            // "- " followed by formatPrice(250.0f).
            String applying = "- " + em.formatPrice(Integer.valueOf(this.order.getApplyingDiscount()).floatValue());
            this.appliedDiscount.setText(applying);
        }
        this.grandTotal.setText(formatted);

        tryEnableConfirmButton();
    }

    /**
     * May be called before the view exists; applyOrder then returns at once and onViewCreated
     * renders later.
     */
    public void setOrder(Order order) {
        this.order = order;
        applyOrder();
    }

    /**
     * Below API 17, draws random ints until one is positive and not already used in the activity's
     * view tree; newId starts at 0, so at least one draw always happens. From API 17 on,
     * View.generateViewId supplies the id.
     */
    private int getNewViewId() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            int newId = 0;
            Random rnd = new Random();

            while (newId <= 0 || getActivity().findViewById(newId) != null) {
                newId = rnd.nextInt();
            }

            return newId;
        } else {
            return View.generateViewId();
        }
    }

    private void applyOrder() {

        // Returns until onViewCreated has bound the views.
        if (null == this.sellerTitle || null == this.grandTotal)
            return;

        this.sellerTitle.setText(this.order.buildSellerTitle(getResources()));

        if (this.order.getCode().isEmpty()) {
            this.codeText.setVisibility(View.GONE);
        } else {
            // A code such as "123" is shown as "#123"; an empty code hides the field.
            this.codeText.setText("#" + this.order.getCode());
            this.codeText.setVisibility(View.VISIBLE);
        }

        applyAddresses(false);

        PaymentOption p = this.order.getPymentOption();
        if (null != p) {
            this.paymentTitle.setText(p.getTitle(getResources()));
        }

        // The container gets a fresh id on every call because the transaction below targets it by
        // id through the activity's fragment manager; several summaries in one activity would
        // otherwise share the layout id and resolve to the same container.
        this.itemsContainer.setId(getNewViewId());
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        CartItemFragment itemFragment;
        CartItemFragment lastFragment = null;
        JSONObject jsonItem;
        // Each entry whose "item" object has a "stock_id" becomes a read-only item row tagged with
        // its stock id; entries without one are skipped. min_sales and step_sales default to 1
        // when absent.
        for (int i = 0; i < this.order.items.length(); i++) {
            jsonItem = this.order.items.optJSONObject(i);
            if (null != jsonItem) {
                JSONObject jsonStock = jsonItem.optJSONObject("item");
                if (null != jsonStock && jsonStock.has("stock_id")) {
                    Stock item = new Stock(jsonStock);
                    itemFragment = CartItemFragment.create(item, jsonItem.optString("shop_title"), jsonItem.optString("sales_unit"), jsonItem.optInt("min_sales", 1), jsonItem.optInt("step_sales", 1), jsonItem.optInt("qty"), jsonItem.optString("title"), jsonItem.optString("subtitle"), jsonItem.optString("image_url"));
                    transaction.add(this.itemsContainer.getId(), itemFragment, "fragment-order-item-summary-" + item.getStockId());
                    // The hide calls strip prices, seller, availability and all cart controls,
                    // leaving the row as display only.
                    itemFragment.hidePriceTitle();
                    itemFragment.hideSeller();
                    itemFragment.hideAvailability();
                    itemFragment.hideAddToCartButton();
                    itemFragment.hideDelivery();
                    itemFragment.hideRemoveButton();
                    itemFragment.hideQtaSpinner();
                    lastFragment = itemFragment;
                }
            }
        }

        // Only the last row added loses its bottom bar.
        if (null != lastFragment) {
            lastFragment.hideBottombar();
        }

        transaction.commit();

        // Address change buttons are shown only while the status is INCONSISTENTE; every other
        // status hides them.
        if (this.order.getStatus() != Order.Status.INCONSISTENTE) {
            this.changeDeliveryAddressButton.setVisibility(View.GONE);
            this.changeInvoiceAddressButton.setVisibility(View.GONE);
        } else {
            this.changeDeliveryAddressButton.setVisibility(View.VISIBLE);
            this.changeInvoiceAddressButton.setVisibility(View.VISIBLE);
        }

        tryEnableConfirmButton();
    }

    /**
     * Enables the confirm button when the order is ready to confirm. For any status other than
     * INCONSISTENTE it hides the button and shows the status text; for INCONSISTENTE it shows the
     * button and may disable it again when required phone or fiscal data is missing, offering a
     * snackbar action to edit the invoice address.
     */
    private void tryEnableConfirmButton() {

        OptimumApplication app = OptimumApplication.getInstance();
        EcommerceManager em = app.getEcommerceManager();

        if (this.order.isReadyToConfirm()) {
            this.confirmButton.setClickable(true);
            this.confirmButton.setEnabled(true);
        } else {
            this.confirmButton.setClickable(false);
            this.confirmButton.setEnabled(false);

            // A negative delivery price with SPEDIZIONE_INTERNAZIONALE is reported as an invalid
            // shipping country.
            if (DeliveryOption.Method.SPEDIZIONE_INTERNAZIONALE == this.order.getDeliveryMethod() && this.order.getDeliveryPrice() < 0) {
                app.showSnackbar(getView(), R.string.invalid_shipping_country_order);
            }
        }

        if (this.order.getStatus() != Order.Status.INCONSISTENTE) {
            this.confirmButton.setVisibility(View.GONE);
            // The enum name is the fallback for any status that no case below matches.
            String statusText = this.order.getStatus().toString();
            switch (this.order.getStatus()) {
                case INCONSISTENTE:
                    statusText = getResources().getString(R.string.order_status_inconsistente);
                    break;
                case ERROR:
                    statusText = getResources().getString(R.string.order_status_error);
                    break;
                case NUOVO:
                    statusText = getResources().getString(R.string.order_status_nuovo);
                    break;
                case ACCETTATO:
                    statusText = getResources().getString(R.string.order_status_accettato);
                    break;
                case RIFIUTATO:
                    statusText = getResources().getString(R.string.order_status_rifiutato);
                    break;
                case EVASO:
                    statusText = getResources().getString(R.string.order_status_evaso);
                    break;
                case CONSEGNATO:
                    statusText = getResources().getString(R.string.order_status_consegnato);
                    break;
            }
            this.statusText.setText(statusText);
            this.statusText.setVisibility(View.VISIBLE);
        } else {
            this.confirmButton.setVisibility(View.VISIBLE);
            this.statusText.setVisibility(View.GONE);
            
            // The phone check blocks confirmation only when the manager requires a phone and both
            // the invoice field fatturazione_telefono and the subscriber's registrazione_telefono
            // are empty or absent; either one is enough.
            if (em.orderNeedsTelephone() && (null == this.order.getFatturazione() || this.order.getFatturazione().optString("fatturazione_telefono").isEmpty())) {
                Subscriber sub = OptimumApplication.getInstance().getSubscriber();
                if (null == sub || null == sub.getInfo() || sub.getInfo().optString("registrazione_telefono").isEmpty()) {
                    this.confirmButton.setClickable(false);
                    this.confirmButton.setEnabled(false);

                    final OrderSummaryFragment fragment = this;
                    app.showSnackbar(getView(), getString(R.string.order_needs_telephone), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The action opens invoice editing seeded with the order's
                            // getSpedizione data, and its result returns through the
                            // editAdressesRequestCode branch.
                            fragment.editAdressesRequestCode = OptimumApplication.getInstance().getUniqueId();
                            Intent intent = new EditAdressesIntent(fragment.getActivity(), null, EditAddressesFragment.AddressType.INVOICE, fragment.editAdressesRequestCode, fragment.order.getSpedizione());
                            fragment.startActivityForResult(intent, fragment.editAdressesRequestCode);
                        }
                    }, getString(R.string.edit), Snackbar.LENGTH_INDEFINITE);

                    // Returning here skips the codice fiscale check, so at most one indefinite
                    // snackbar is shown per call.
                    return;
                }
            }

            // Applies only when the manager requires it and the spedizione country code is "it" in
            // any letter case; an empty or absent fatturazione_partita_iva then blocks
            // confirmation.
            if (em.orderNeedsCodiceFiscale() && this.order.getSpedizioneCountryCode().equalsIgnoreCase("it") && (null == this.order.getFatturazione() || this.order.getFatturazione().optString("fatturazione_partita_iva").isEmpty())) {
                this.confirmButton.setClickable(false);
                this.confirmButton.setEnabled(false);

                final OrderSummaryFragment fragment = this;
                app.showSnackbar(getView(), getString(R.string.order_needs_codice_fiscale), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        fragment.editAdressesRequestCode = OptimumApplication.getInstance().getUniqueId();
                        Intent intent = new EditAdressesIntent(fragment.getActivity(), null, EditAddressesFragment.AddressType.INVOICE, fragment.editAdressesRequestCode, fragment.order.getSpedizione());
                        fragment.startActivityForResult(intent, fragment.editAdressesRequestCode);
                    }
                }, getString(R.string.edit), Snackbar.LENGTH_INDEFINITE);
            }
        }
    }

    /**
     * Sends the order through the proxy. On failure it shows the message mapped from errorCode,
     * defaulting to "ERROR_0", and restores the confirm button; on success it shows a confirmation
     * and schedules the move to the orders screen.
     */
    private void _placeOrder() {

        OptimumApplication app = OptimumApplication.getInstance();
        final OrderSummaryFragment fragment = this;
        OptimumProxy proxy = app.getOptimumProxy();
        if (null == proxy) {
            app.showSnackbar(getView(), R.string.generic_network_error_message);
        } else {

            proxy.startPlaceOrder(this.order, new OptimumProxy.JsonResultCallback() {
                @Override
                public void call(JSONObject json) {

                    // The loader is hidden for both outcomes.
                    fragment.loaderview.setVisibility(View.GONE);

                    boolean success = json.optBoolean("success", false);
                    if (!success) {
                        String errCode = json.optString("errorCode", "ERROR_0");
                        OptimumApplication.getInstance().showSnackbar(fragment.getView(), OptimumApplication.getInstance().getOptimumErrorResourceMessage(errCode));
                        fragment.confirmButton.setVisibility(View.VISIBLE);
                    } else {
                        Log.w(fragment.getClass().getSimpleName(), json.toString());
                        final JSONObject result = json.optJSONObject("result");
                        String orderId = null;
                        if (null != result) {
                            // The server's order_id, or null when result or the key is absent; it
                            // is passed to the task below and then to the orders screen.
                            orderId = result.optString("order_id", null);
                        }

                        OptimumApplication.getInstance().showSnackbar(fragment.getView(), R.string.order_ok);

                        // Sleeps 3000 ms on a pool thread, then on the main thread removes the
                        // order from the cart by its local id and opens the orders screen for the
                        // server id.
                        new AsyncTask<String, Void, Void>() {

                            public String orderId;

                            @Override
                            protected Void doInBackground(String... params) {

                                // Keeps the server id passed to executeOnExecutor for use in
                                // onPostExecute.
                                orderId = params[0];
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                Cart cart = OptimumApplication.getInstance().getCart();
                                cart.removeOrder(OptimumApplication.getInstance(), fragment.order.getOrderId());
                                // After the delay the fragment may be detached; the cart is still
                                // updated, but no screen is opened.
                                if (null == fragment.getActivity()) {
                                    return;
                                }

                                Intent intent = new MyOrdersIntent(fragment.getActivity(), null, this.orderId);
                                fragment.getActivity().startActivity(intent);
                                // Finishing the current activity leaves the orders screen in its
                                // place.
                                fragment.getActivity().finish();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, orderId);
                    }
                }
            });
        }
    }

    /**
     * Checks for an order, connectivity and a proxy, showing the generic error and stopping at the
     * first one missing. It then branches on the payment method; methods other than FIDELITY,
     * DIRECTORDER and BRAINTREE do nothing.
     */
    private void confirmOrder() {

        final OptimumApplication app = OptimumApplication.getInstance();

        if (null == this.order) {
            app.showSnackbar(getView(), R.string.generic_network_error_message);
            return;
        }


        if (!app.isConnected()) {
            app.showSnackbar(getView(), R.string.generic_network_error_message);
            return;
        }

        OptimumProxy proxy = app.getOptimumProxy();
        if (null == proxy) {
            app.showSnackbar(getView(), R.string.generic_network_error_message);
            return;
        }

        PaymentOption.Method pm = this.order.getPaymentMethod();
        if (pm == PaymentOption.Method.FIDELITY || pm == PaymentOption.Method.DIRECTORDER) {

            // Hiding the button while the loader shows keeps it from being pressed again while the
            // request is in flight.
            this.confirmButton.setVisibility(View.GONE);
            this.loaderview.setVisibility(View.VISIBLE);

            _placeOrder();

        } else if (pm == PaymentOption.Method.BRAINTREE) {
            this.confirmButton.setVisibility(View.GONE);
            this.loaderview.setVisibility(View.VISIBLE);

            final OrderSummaryFragment fragment = this;
            // The token is requested for the order's unique shop id; a token starting with
            // "ERROR_" signals failure and restores the button.
            proxy.startObtainBraintreeClientTokenBySedeId(this.order.getUniqueShopId(), new Callback<String>() {
                @Override
                public void call(String token) {

                    if (token.startsWith("ERROR_")) {
                        Log.e(fragment.getClass().getSimpleName(), "Braintree token error: " + token);
                        fragment.loaderview.setVisibility(View.GONE);
                        fragment.confirmButton.setVisibility(View.VISIBLE);
                        app.showSnackbar(fragment.getView(), R.string.generic_network_error_message);
                    } else {
                        Log.w(fragment.getClass().getSimpleName(), token);

                        PaymentRequest paymentRequest = new PaymentRequest();
                        paymentRequest.clientToken(token);
                        // Stored so onActivityResult routes the drop-in result to the nonce
                        // branch.
                        fragment.braintreePaymentRequestCode = OptimumApplication.getInstance().getUniqueId();
                        fragment.startActivityForResult(paymentRequest.getIntent(fragment.getActivity()), fragment.braintreePaymentRequestCode);
                    }
                }
            });
        }
    }

    /**
     * Returns until both views exist; the flags persist, so onViewCreated applies them later.
     */
    private void applyDetailCollapsed() {
        if (null == this.expandButton || null == this.detailContainer)
            return;

        if (this.expandButtonVisibility) {
            this.expandButton.setVisibility(View.VISIBLE);
        } else {
            this.expandButton.setVisibility(View.GONE);
        }

        if (this.detailCollapsed) {
            this.expandButton.setRotation(0);
            this.detailContainer.setVisibility(View.GONE);
        } else {
            this.expandButton.setRotation(180);
            this.detailContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also makes the expand button visible, so the user can reopen the details.
     */
    public void collapseDetails() {
        this.expandButtonVisibility = true;
        this.detailCollapsed = true;
        applyDetailCollapsed();
    }

    /**
     * Like collapseDetails, makes the expand button visible, but leaves the details shown.
     */
    public void expandDetails() {
        this.expandButtonVisibility = true;
        this.detailCollapsed = false;
        applyDetailCollapsed();
    }
}
