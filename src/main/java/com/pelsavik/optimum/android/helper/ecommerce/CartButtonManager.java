/*
 * Wires a cart button and its badge found inside a given view. A click opens the cart screen, and
 * the badge shows the text built by the application's EcommerceManager. Listeners registered on
 * the app-wide cart and on subscriber changes keep the badge current: cart events may pulse it,
 * while subscriber changes update it silently. The active flag, set by pause and resume, controls
 * only the pulse, not the text.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.CartIntent;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.EcommerceManager;

import java.util.HashMap;

public class CartButtonManager {
    private Context context;
    private final View button;
    private final TextView badge;
    private Cart.Listener cartListener = null;
    private OptimumApplication.SubscriberChangeListener subscriberChangeListener = null;
    /**
     * Gates only the pulse animation; the badge text updates whether or not the manager is active.
     */
    private boolean active = true;

    public CartButtonManager(Context ctx, View baseView) {
        this(ctx, baseView, true);
    }

    public CartButtonManager(Context ctx, View baseView, boolean active) {
        this.context = ctx;
        this.active = active;
        // Captured by the anonymous listeners below so they can call back into this instance.
        final CartButtonManager manager = this;

        // baseView must contain both cart_button and cart_button_badge, because findViewById gives
        // null for a missing id and the next call would then fail.
        this.button = baseView.findViewById(R.id.cart_button);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manager.openCartActivity();
            }
        });

        this.badge = (TextView) baseView.findViewById(R.id.cart_button_badge);
        // Starting at "0" gives updateBadge a previous value to compare against.
        this.badge.setText("0");

        cartListener = new Cart.Listener() {
            @Override
            public void onOrderAdded(Integer shopId, Order o, Cart cart) {
                manager.updateBadge(true);
            }

            @Override
            public void onCartChanged(Cart cart, HashMap<Integer, Boolean> result) {
                manager.updateBadge(true);
            }

            // Starting checkout does not change the badge.
            @Override
            public void onCheckoutStarted(Order o, Cart cart) { }

            @Override
            public void onOrderRemoved(Order o, Cart cart) {
                manager.updateBadge(true);
            }

            @Override
            public void onStockAdded(Integer shopId, Stock s, Integer quantita, Cart cart) {
                manager.updateBadge(true);
            }

            @Override
            public void onStockRemoved(Integer shopId, Stock s, Cart cart) {
                manager.updateBadge(true);
            }
        };

        OptimumApplication app = OptimumApplication.getInstance();
        Cart cart = app.getCart();
        cart.registerListener(cartListener);

        subscriberChangeListener = new OptimumApplication.SubscriberChangeListener() {
            @Override
            public void changed(Context ctx, Subscriber subscriber) {
                // A subscriber change refreshes the badge without the pulse.
                manager.updateBadge(false);
            }
        };
        app.addSubscriberChangeListener(subscriberChangeListener);

        // Initial sync with the current cart, without animation.
        updateBadge(false);
    }

    private void updateBadge(boolean showAnimation) {
        OptimumApplication app = OptimumApplication.getInstance();
        app.getCart();

        String prevQta = badge.getText().toString();
        EcommerceManager emanager = OptimumApplication.getInstance().getEcommerceManager();
        String qta = emanager.buildCartButtonBadgeValue();

        // Pulses only when active, when the caller asks for it and when the text changes: "2" to
        // "3" pulses, "3" to "3" does not.
        if (this.active && showAnimation && !qta.equals(prevQta)) {
            Animation animPulse = AnimationUtils.loadAnimation(OptimumApplication.getInstance(), R.anim.pulse);
            this.badge.startAnimation(animPulse);
        }

        badge.setText(qta);
    }

    private void openCartActivity() {
        // Opens the cart screen from the context passed to the constructor.
        CartIntent cartIntent = new CartIntent(this.context, null);
        this.context.startActivity(cartIntent);
    }

    /**
     * Listeners stay registered while paused; only the pulse is suppressed until resume.
     */
    public void pause() {
        this.active = false;
    }

    public void resume() {
        this.active = true;
    }

    /**
     * Detaches the manager from the app-wide cart and subscriber, which would otherwise keep it and
     * its screen after the screen is gone.
     */
    public void destroy() {
        OptimumApplication app = OptimumApplication.getInstance();
        app.getCart().unregisterListener(cartListener);
        app.removeSubscriberChangeListener(subscriberChangeListener);
    }
}
