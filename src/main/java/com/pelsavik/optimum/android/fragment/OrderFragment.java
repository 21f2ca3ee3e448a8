/*
 * Displays one cart order and drives its checkout. The items are shown as child CartItemFragments,
 * and the delivery, payment, gift-credit and terms controls are kept in sync with the Order. The
 * checkout button calls Cart.startCheckout. The cart's onCheckoutStarted callback, or a successful
 * login result, then runs checkoutStarted, which refreshes the cart and builds the delivery and
 * payment rows for the order's shop. It then launches fidelity selection, and onActivityResult
 * reveals the options panel and the go button. tryEnableGoButton is rerun after each state change
 * to recompute whether go is enabled and which total is shown.
 */
package com.pelsavik.optimum.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelsavik.android.Callback;
import com.pelsavik.android.ViewGroupWrapperAnimator;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.events.OrderSummaryIntent;
import com.pelsavik.optimum.android.events.SelectFidelityIntent;
import com.pelsavik.optimum.android.helper.TeamSystemException;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.DeliveryOption;
import com.pelsavik.optimum.android.helper.ecommerce.EcommerceUtils;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.ecommerce.PaymentOption;
import com.pelsavik.optimum.android.helper.ecommerce.Shop;
import com.pelsavik.optimum.android.helper.ecommerce.Stock;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.EcommerceManager;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends Fragment {
    /**
     * Parties told through Listener.checkoutStarted. addListener keeps this list free of nulls and
     * duplicates.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * Child fragments created by the latest populateItems run. They are removed and replaced on
     * each run, and disabled once the options panel is shown.
     */
    private ArrayList<CartItemFragment> cartItemFragments = new ArrayList<CartItemFragment>();
    /**
     * One shared instance, created lazily in populateItems. Because it is shared, removeListener
     * in onPause, onResume and populateItems matches the instance that was registered.
     */
    private CartItemFragment.Listener cartItemFragmentListener;
    private View loader;
    private ViewGroup orderOptionView;
    private View termOfServiceWrap;
    private CheckBox termOfServiceCheck;
    private Button checkoutButton;
    private Button goButton;
    private Order order;
    private View useGiftCardCreditWrap;
    private TextView useGiftCardCreditAmount;
    private Switch useGiftCardCreditCheck;
    private Fidelity fidelity;
    private TextView orderTotal;
    /**
     * Set by checkoutStarted. From then on tryEnableGoButton shows the grand total instead of the
     * items total.
     */
    private boolean checkoutMode = false;
    /**
     * Built once in onResume and reused, so unregisterListener in onPause removes the same object
     * that was registered.
     */
    private Cart.Listener cartListener;
    /**
     * Request code of the pending fidelity selection. It is null when none is pending and is
     * cleared only on a RESULT_OK result.
     */
    private Integer fidelityRequestCode;
    /**
     * Request code of the pending login. It is cleared only on RESULT_OK, so a cancelled login
     * leaves it set and a later result with the same code still matches.
     */
    private Integer loginRequestCode;

    /**
     * setOrder calls populateItems, which does nothing before the view exists. The items are built
     * later, when onViewCreated calls populateItems again.
     */
    public static OrderFragment create(Order order) {
        OrderFragment f = new OrderFragment();
        f.setOrder(order);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cart_order_layout, container, false);
        return view;
    }

    /**
     * Uses a fresh application-wide id as the request code and stores it in fidelityRequestCode.
     * onActivityResult can then tell this result apart from a login result and fetch the chosen
     * Fidelity under the same key.
     */
    private void openOrderOption(Shop shop) {
        fidelityRequestCode = OptimumApplication.getInstance().getUniqueId();
        Intent intent = new SelectFidelityIntent(getActivity(), getResources().getString(R.string.select_fidelity), true, fidelityRequestCode, shop.getShopId());
        startActivityForResult(intent,fidelityRequestCode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final OrderFragment orderFragment = this;

        loader = view.findViewById(R.id.cart_order_layout_loader);
        loader.setVisibility(View.GONE);

        checkoutButton = (Button) view.findViewById(R.id.cart_order_layout_checkout);
        checkoutButton.setClickable(true);
        checkoutButton.setEnabled(true);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkout only starts through the cart. On success this fragment is moved into
                // checkout mode by the cart's onCheckoutStarted callback, registered in onResume,
                // not here.
                if(orderFragment.order != null) {
                    OptimumApplication application = OptimumApplication.getInstance();
                    Cart cart = application.getCart();
                    if (cart != null) {
                        try {
                            cart.startCheckout(orderFragment.order.getOrderId());
                        } catch (Cart.ConnectionRequiredError e) {
                            OptimumApplication.getInstance().showSnackbar(orderFragment.getView(), R.string.generic_network_error_message);
                        } catch (Cart.LoginRequiredError e) {
                            Intent intent = new LoginActivityIntent(orderFragment.getActivity());
                            loginRequestCode = application.getUniqueId();
                            orderFragment.startActivityForResult(intent,loginRequestCode);
                        }
                    }
                }
            }
        });

        goButton = (Button) view.findViewById(R.id.cart_order_layout_go);
        goButton.setVisibility(View.GONE);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new OrderSummaryIntent(orderFragment.getActivity(), order.getOrderId(), null);
                orderFragment.getActivity().startActivity(intent);
                orderFragment.getActivity().finish();
            }
        });
        orderOptionView = (ViewGroup) view.findViewById(R.id.cart_order_layout_options);
        // Runs once. After the first layout pass it unregisters itself and hides the options
        // panel, which stays hidden until onActivityResult shows it.
        orderOptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean). Older devices
                // need the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    orderFragment.orderOptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    orderFragment.orderOptionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                orderFragment.orderOptionView.setVisibility(View.GONE);
            }
        });
        orderTotal = (TextView) view.findViewById(R.id.cart_order_layout_total);
        termOfServiceWrap = view.findViewById(R.id.cart_order_layout_term_of_service_wrap);
        termOfServiceWrap.setVisibility(View.GONE);
        termOfServiceCheck = (CheckBox) termOfServiceWrap.findViewById(R.id.cart_order_layout_term_of_service_check);
        termOfServiceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderFragment.tryEnableGoButton();
            }
        });

        useGiftCardCreditWrap = view.findViewById(R.id.cart_order_layout_use_gift_card_credit_wrap);
        useGiftCardCreditWrap.setVisibility(View.GONE);
        useGiftCardCreditAmount = (TextView) useGiftCardCreditWrap.findViewById(R.id.cart_order_layout_use_gift_card_credit_amount);
        useGiftCardCreditCheck = (Switch) useGiftCardCreditWrap.findViewById(R.id.cart_order_layout_use_gift_card_credit_check);
        // Every toggle rereads the card balance before changing the order. If fidelity is null,
        // the toggle leaves the order untouched.
        useGiftCardCreditCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final CompoundButton.OnCheckedChangeListener checkedListener = this;
                if(orderFragment.fidelity != null) {
                    orderFragment.fidelity.startReadAmout(orderFragment.getActivity(), new IFidelityManager.ReadFidelityAmountCallback() {
                        @Override
                        public void onSuccess(Integer amount) {
                            if(isChecked) {
                                // The credit applied is capped at the grand total without gift
                                // credit. For example, a balance of 5000 on a total of 3200
                                // applies 3200, while a balance of 1200 applies 1200.
                                orderFragment.order.setUseGiftCard(true, (int) Math.min(amount, orderFragment.order.getGrandTotal(false)));
                            }
                            else {
                                orderFragment.order.setUseGiftCard(false);
                            }
                            orderFragment.tryEnableGoButton();
                        }

                        @Override
                        public void onFailure(TeamSystemException ex) {
                            // Skipped once the fragment is detached. Otherwise the switch is
                            // flipped back to its previous state.
                            if(orderFragment.getActivity() != null) {
                                // The listener is detached while the switch is reverted, so that
                                // reverting does not start another balance read. It is restored
                                // right after.
                                buttonView.setOnCheckedChangeListener(null);
                                buttonView.setChecked(!isChecked);
                                buttonView.setOnCheckedChangeListener(checkedListener);
                                OptimumApplication.getInstance().showSnackbar(orderFragment.getView(), R.string.generic_network_error_message);
                            }
                        }
                    });
                }
            }
        });

        // Starts each view with no gift credit applied, matching the unchecked, hidden switch.
        order.setUseGiftCard(false);
        populateItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onPause, this assumes the application already holds a cart.
        Cart cart = OptimumApplication.getInstance().getCart();
        if(cartListener == null) {
            final OrderFragment orderFragment = this;
            cartListener = new Cart.Listener() {
                @Override
                public void onStockAdded(Integer shopId, Stock stockAdded, Integer qta, Cart cart) {

                }

                @Override
                public void onStockRemoved(Integer shopId, final Stock stockRemoved, Cart cart) {
                    // Only acts when the order has no quantity left.
                    if(orderFragment.order != null) {
                        final View view = orderFragment.getView();
                        if(view !=  null) {
                            if (orderFragment.order.getQtaTotal() <= 0) {
                                // Slides the whole fragment view left by its own width. A second
                                // animator then shrinks its height to zero through the wrapper,
                                // and playSequentially runs them in that order. onAnimationEnd
                                // finally sets the view to GONE.
                                ObjectAnimator translateAnim = ObjectAnimator.ofFloat(view, "translationX", 0f, view.getWidth() * -1);
                                ViewGroupWrapperAnimator wrapper = new ViewGroupWrapperAnimator((ViewGroup) view);
                                ObjectAnimator sizeAnim = ObjectAnimator.ofInt(wrapper, "layoutHeight", view.getHeight(), 0);

                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.playSequentially(translateAnim, sizeAnim);
                                animatorSet.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        view.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                animatorSet.start();
                            }
                        }
                    }
                }

                @Override
                public void onOrderAdded(Integer shopId, Order order, Cart me) {

                }

                @Override
                public void onCartChanged(Cart me, HashMap<Integer, Boolean> shopIdToFetch) {

                }

                @Override
                public void onOrderRemoved(Order order, Cart me) {

                }

                @Override
                public void onCheckoutStarted(Order order, Cart cart) {
                    // Orders are matched by id, so a checkout started for another order in the
                    // same cart does not affect this fragment.
                    if(orderFragment.order != null && orderFragment.order.getOrderId().equals(order.getOrderId())) {
                        orderFragment.checkoutStarted();

                    }
                }
            };
        }
        cart.registerListener(cartListener);
        // Removing before registering keeps a second resume from adding the same listener twice.
        for(CartItemFragment fragment : cartItemFragments) {
            fragment.removeListener(cartItemFragmentListener);
            fragment.registerListener(cartItemFragmentListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume. The null checks let the pause complete even if the application or cart
        // is unavailable.
        for(CartItemFragment fragment : cartItemFragments) {
            fragment.removeListener(cartItemFragmentListener);
        }
        OptimumApplication application = OptimumApplication.getInstance();
        if(application != null) {
            Cart cart = application.getCart();
            if(cart != null) {
                cart.unregisterListener(cartListener);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final OrderFragment orderFragment = this;
        // A login result only matters when it is OK and the subscriber is now logged in. In that
        // case checkout resumes directly through checkoutStarted.
        if(loginRequestCode != null && requestCode == loginRequestCode) {
            if(resultCode == Activity.RESULT_OK) {
                loginRequestCode = null;
                OptimumApplication application = OptimumApplication.getInstance();
                Subscriber subscriber = application.getSubscriber();
                if(subscriber != null && subscriber.isLogged()) {
                    checkoutStarted();
                }
            }
        }
        else if(fidelityRequestCode != null && requestCode == fidelityRequestCode) {
            if(resultCode == Activity.RESULT_OK) {
                OptimumApplication application = OptimumApplication.getInstance();
                // The selected Fidelity is handed over through the application under the request
                // code, not through the Intent extras.
                this.fidelity = (Fidelity) application.popActivityResult(fidelityRequestCode);
                this.fidelityRequestCode = null;
                if(this.fidelity == null) {
                    hideUseGiftCardCreditWrap();
                }
                else if(this.fidelity.getType().equals("gift") && !(order.getItemsTotal() < this.fidelity.getMinPriceForDiscount())) {
                    fidelity.startReadAmout(getActivity(), new IFidelityManager.ReadFidelityAmountCallback() {
                        @Override
                        public void onSuccess(Integer amount) {
                            // A zero or negative balance hides the credit row.
                            if(amount > 0) {
                                useGiftCardCreditWrap.setVisibility(View.VISIBLE);
                                EcommerceManager manager = OptimumApplication.getInstance().getEcommerceManager();
                                useGiftCardCreditAmount.setText("- " + manager.formatPrice(Float.valueOf(amount)));
                                // The row always starts unchecked. Credit is applied only when the
                                // user turns the switch on.
                                useGiftCardCreditCheck.setChecked(false);
                            }
                            else {
                                hideUseGiftCardCreditWrap();
                            }
                        }

                        @Override
                        public void onFailure(TeamSystemException ex) {
                            if(orderFragment.getActivity() != null) {
                                hideUseGiftCardCreditWrap();
                            }
                        }
                    });
                }
                else {
                    hideUseGiftCardCreditWrap();
                }
            }
            else {
                hideUseGiftCardCreditWrap();
            }

            // The rest of this branch runs whatever the fidelity result was: the panel is revealed
            // even if selection was cancelled.
            checkoutButton.setVisibility(View.GONE);
            String termOfService = this.order.getTermOfService();
            // With terms present, the label becomes a link to the terms URL with the proxy's
            // language code as a lang_code parameter. The box starts unchecked, so go stays
            // disabled until it is ticked.
            if(!termOfService.isEmpty()) {
                termOfServiceWrap.setVisibility(View.VISIBLE);
                TextView label = (TextView) termOfServiceWrap.findViewById(R.id.cart_order_layout_term_of_service_label);
                String labelString = label.getText().toString();
                label.setText(Html.fromHtml(String.format("<a href=\"%s?lang_code=%s\">%s</a>", termOfService, OptimumApplication.getInstance().getOptimumProxy().getLangCode(), labelString)));
                label.setMovementMethod(LinkMovementMethod.getInstance());
                termOfServiceCheck.setChecked(false);
            }
            else {
                termOfServiceWrap.setVisibility(View.GONE);
                // With no terms, the hidden box is pre-checked so that it never blocks
                // tryEnableGoButton.
                termOfServiceCheck.setChecked(true);
            }
            goButton.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            orderOptionView.setVisibility(View.VISIBLE);
            // Item quantities are locked once options are shown.
            for(CartItemFragment itemFragment : cartItemFragments) {
                itemFragment.disable();
            }
            tryEnableGoButton();
        }
    }

    /**
     * Switches to checkout mode, notifies listeners and shows the loader. It then refreshes the
     * cart and rebuilds the delivery and payment rows for the order's single shop. Assumes the
     * application holds a non-null cart.
     */
    private void checkoutStarted() {
        final OrderFragment orderFragment = this;
        checkoutMode = true;
        for(Listener listener: listeners) {
            listener.checkoutStarted(orderFragment);
        }
        Cart cart = OptimumApplication.getInstance().getCart();

        checkoutButton.setVisibility(View.GONE);
        goButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        cart.startUpdate(getActivity(), new Callback<EcommerceUtils.EcommerceResult>() {
            @Override
            public void call(final EcommerceUtils.EcommerceResult ecommerceResult) {
                // The update is asynchronous, so each dependency is checked again. If any is
                // missing, or the order's shop is not in the result, nothing further happens and
                // the loader stays visible.
                if(orderFragment.getActivity()!= null) {
                    final OptimumApplication app = OptimumApplication.getInstance();
                    if (app != null) {
                        final EcommerceManager ecommerceManager = app.getEcommerceManager();
                        if (ecommerceManager != null) {
                            if (ecommerceResult != null) {
                                final HashMap<Integer, Shop> shops = ecommerceResult.getShops();
                                final ViewGroup deliveries = (ViewGroup) orderFragment.orderOptionView.findViewById(R.id.cart_order_layout_options_deliveries);
                                // Both containers are emptied first, so repeated checkouts do not
                                // stack duplicate rows.
                                deliveries.removeAllViews();
                                final ViewGroup payments = (ViewGroup) orderFragment.orderOptionView.findViewById(R.id.cart_order_layout_options_payments);
                                payments.removeAllViews();
                                LayoutInflater inflater = LayoutInflater.from(orderFragment.getActivity());
                                // These lists hold every row of their group, including the one
                                // clicked. Each click handler walks its list to activate exactly
                                // one row and deactivate the rest, like radio buttons.
                                final ArrayList<View> otherDeliveryViews = new ArrayList<View>();
                                final ArrayList<View> otherPaymentViews = new ArrayList<View>();

                                Integer shopCid = orderFragment.order.getUniqueShopId();
                                Shop shop = shops.get(shopCid);
                                if (shop != null) {
                                    View lastDeliveryOptionBorder = null;
                                    for (final DeliveryOption deliveryOption : shop.getDeliveryOptions()) {
                                        // Options the manager reports as unavailable get no row at
                                        // all.
                                        if (ecommerceManager.isDeliveryOptionAvailable(deliveryOption)) {
                                            final View v = inflater.inflate(R.layout.cart_delivery_option_layout, null);
                                            otherDeliveryViews.add(v);
                                            TextView title = (TextView) v.findViewById(R.id.cart_delivery_option_title);
                                            title.setText(deliveryOption.getTitle(orderFragment.getResources(), orderFragment.order.getItemsTotal(), orderFragment.order.getSpedizioneCountryCode()));
                                            String extraText = deliveryOption.getExtraText(orderFragment.getResources());
                                            if (extraText != null && !extraText.isEmpty()) {
                                                TextView subtitle = (TextView) v.findViewById(R.id.cart_delivery_option_subtitle);
                                                subtitle.setText(extraText);
                                            } else {
                                                v.findViewById(R.id.cart_delivery_option_subtitle).setVisibility(View.GONE);
                                            }

                                            v.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View viewClicked) {
                                                    // Clicking an already active row does nothing.
                                                    // Otherwise the clicked row's option becomes the
                                                    // order's shipping method and the go state is
                                                    // rechecked.
                                                    if (!viewClicked.isActivated()) {
                                                        for (View v : otherDeliveryViews) {
                                                            if (v == viewClicked) {
                                                                v.setActivated(true);
                                                                orderFragment.order.setShippingmethod(orderFragment.getActivity(), deliveryOption.getJson());
                                                            } else {
                                                                v.setActivated(false);
                                                            }
                                                        }
                                                        orderFragment.tryEnableGoButton();
                                                    }
                                                }
                                            });
                                            lastDeliveryOptionBorder = v.findViewById(R.id.cart_delivery_option_border);
                                            deliveries.addView(v);

                                            // Preselects the row whose name matches the order's
                                            // current delivery and reapplies that method to the
                                            // order.
                                            if (orderFragment.order.getDeliveryName().equals(deliveryOption.getName())) {
                                                v.setActivated(true);
                                                orderFragment.order.setShippingmethod(orderFragment.getActivity(), deliveryOption.getJson());
                                            }
                                        }
                                    }
                                    // Hides the separator of the final row only, so the list has
                                    // no trailing border.
                                    if (lastDeliveryOptionBorder != null) {
                                        lastDeliveryOptionBorder.setVisibility(View.GONE);
                                    }
                                    View lastPaymentOptionBorder = null;
                                    for (final PaymentOption paymentOption : shop.getPaymentOptions()) {
                                        final View v = inflater.inflate(R.layout.cart_payment_option_layout, null);
                                        otherPaymentViews.add(v);
                                        TextView title = (TextView) v.findViewById(R.id.cart_payment_option_title);
                                        title.setText(paymentOption.getTitle(orderFragment.getResources()));
                                        if (paymentOption.getExtraText() != null && !paymentOption.getExtraText().isEmpty()) {
                                            TextView subtitle = (TextView) v.findViewById(R.id.cart_payment_option_subtitle);
                                            subtitle.setText(paymentOption.getExtraText());
                                        } else {
                                            v.findViewById(R.id.cart_payment_option_subtitle).setVisibility(View.GONE);
                                        }
                                        v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View paymentClicked) {

                                                if (!paymentClicked.isActivated()) {
                                                    for (View v : otherPaymentViews) {
                                                        if (v == paymentClicked) {
                                                            v.setActivated(true);
                                                            orderFragment.order.setPaymentMethod(orderFragment.getActivity(), paymentOption.getJson());
                                                        } else {
                                                            v.setActivated(false);
                                                        }
                                                    }
                                                    orderFragment.tryEnableGoButton();
                                                }
                                            }
                                        });
                                        lastPaymentOptionBorder = v.findViewById(R.id.cart_payment_option_border);
                                        payments.addView(v);
                                        // Unlike the delivery loop, a matching payment row is only
                                        // marked activated here; setPaymentMethod is not called
                                        // for it.
                                        if (orderFragment.order.getPaymentName().equals(paymentOption.getName())) {
                                            v.setActivated(true);
                                        }
                                    }
                                    if (lastPaymentOptionBorder != null) {
                                        lastPaymentOptionBorder.setVisibility(View.GONE);
                                    }
                                    // Continues the flow by asking for a fidelity card. The
                                    // options panel and go button are shown only once that result
                                    // arrives in onActivityResult.
                                    orderFragment.openOrderOption(shop);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Go is enabled only when the terms box is ticked and the order reports it is ready. Ready
     * depends on the order's state, which the delivery, payment, gift and quantity handlers change
     * before calling this. Requires the view fields bound in onViewCreated.
     */
    private void tryEnableGoButton() {
        if(termOfServiceCheck.isChecked() && order.isReadyToGo()) {
            goButton.setClickable(true);
            goButton.setEnabled(true);
        }
        else {
            goButton.setClickable(false);
            goButton.setEnabled(false);
        }
        EcommerceManager ecommerceManager = OptimumApplication.getInstance().getEcommerceManager();
        // Before checkout the label shows the items total. After checkout starts it shows the
        // grand total, obtained with getGrandTotal(true).
        if(checkoutMode) {
            orderTotal.setText(ecommerceManager.formatTotalOrder(order.getGrandTotal(true)));
        }
        else {
            orderTotal.setText(ecommerceManager.formatTotalOrder(order.getItemsTotal()));
        }
    }

    public void setOrder(Order order) {
        this.order = order;
        populateItems();
    }

    /**
     * Returns an id for the items container. From API 17, View.generateViewId supplies it. Before
     * that, random ints are drawn until one is positive and no view in the activity already uses
     * it; for example, a draw of -5 or of an id in use is discarded.
     */
    private int getNewViewId() {
        int id = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Random rnd = new Random();
            id = 0;
            while (!(id > 0 && getActivity().findViewById(id) == null)) {
                // Generate a random integer
                id = rnd.nextInt();
            }
        }
        else {
            //noinspection NewApi
            id = View.generateViewId();
        }
        return id;
    }

    /**
     * Rebuilds the child item fragments from the order's JSON items. Does nothing without an
     * order, a view or an items array.
     */
    private void populateItems() {
        if(order != null) {
            View view = getView();
            if(view != null) {
                JSONArray items = order.getItems();
                if(items != null) {
                    ViewGroup orderItems = (ViewGroup) view.findViewById(R.id.cart_order_layout_items_container);
                    // Each OrderFragment inflates the same layout, so the container gets a fresh
                    // id. ft.add then targets this fragment's container instead of another with
                    // the same resource id.
                    int orderItemsId = getNewViewId();
                    orderItems.setId(orderItemsId);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    final OrderFragment orderFragment = this;
                    CartItemFragment lastOne = null;
                    if(cartItemFragmentListener == null) {
                        cartItemFragmentListener = new CartItemFragment.Listener() {
                            @Override
                            public void onQtaChanged(CartItemFragment fragment, Integer newQta) {
                                orderFragment.tryEnableGoButton();
                            }
                        };
                    }
                    // Old children are unhooked and removed in the same transaction that adds the
                    // new ones.
                    for(CartItemFragment oldFragment : cartItemFragments) {
                        oldFragment.removeListener(cartItemFragmentListener);
                        ft.remove(oldFragment);
                    }
                    cartItemFragments.clear();
                    for(int k = 0; k < items.length(); k++) {
                        JSONObject cartItem = items.optJSONObject(k);
                        // Entries that are not objects, or whose item lacks stock_id, are skipped.
                        // Missing text fields arrive as empty strings and missing numbers as 0
                        // through optString and optInt.
                        if(cartItem != null) {
                            JSONObject itemObject = cartItem.optJSONObject("item");
                            if (itemObject != null && itemObject.has("stock_id")) {
                                Stock stockInstance = new Stock(itemObject);

                                CartItemFragment itemFragment = CartItemFragment.create(stockInstance, cartItem.optString("shop_title"), cartItem.optString("sales_unit"), cartItem.optInt("min_sales"), cartItem.optInt("step_sales"), cartItem.optInt("qty"), cartItem.optString("title") , cartItem.optString("subtitle"), cartItem.optString("image_url"));
                                cartItemFragments.add(itemFragment);
                                itemFragment.registerListener(cartItemFragmentListener);
                                // The tag includes the stock id, so each child can be found by
                                // stock.
                                ft.add(orderItemsId,itemFragment,"fragment-order-item-"+stockInstance.getStockId());
                                itemFragment.hidePriceTitle();
                                itemFragment.hideSeller();
                                itemFragment.hideAvailability();
                                itemFragment.hideAddToCartButton();
                                itemFragment.hideDelivery();
                                itemFragment.hideStaticQta();
                                lastOne = itemFragment;
                            }
                        }
                    }
                    // Only the last shown item drops its bottom bar.
                    if(lastOne != null) {
                        lastOne.hideBottombar();
                    }
                    // commit schedules the transaction; the children are attached later, not
                    // immediately.
                    ft.commit();
                    TextView title = (TextView) view.findViewById(R.id.cart_order_layout_title);
                    title.setText(order.buildSellerTitle(getResources()));
                    tryEnableGoButton();
                }
            }
        }
    }

    public void addListener(Listener listener) {
        // Null and repeated registrations are ignored, so each listener is called once per
        // checkout.
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Unchecking a checked switch fires its change listener, which rereads the balance and clears
     * the order's gift credit only if fidelity is set.
     */
    private void hideUseGiftCardCreditWrap() {
        useGiftCardCreditWrap.setVisibility(View.GONE);
        useGiftCardCreditCheck.setChecked(false);
    }

    /**
     * Callback sent when this fragment enters checkout mode, before the cart update is requested.
     */
    public interface Listener {
        void checkoutStarted(OrderFragment source);
    }
}
