/*
 * Lists the user's orders as stacked order summary fragments. Each resume shows the loader and
 * asks the proxy to load orders; the callback turns the array into orders, and populate replaces
 * the previous summaries in one transaction. Every summary starts collapsed except the one whose
 * id was passed to create, which is expanded. The loader and empty message are updated on a posted
 * runnable once the summaries are queued.
 */
package com.pelsavik.optimum.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.ecommerce.Order;

import java.util.ArrayList;

import org.json.JSONArray;

public class OrdersFragment extends Fragment {

    /**
     * Members
     **/
    private String orderToShow;

    /**
     * UI element
     **/
    private View progressBar;
    private TextView emptyMessage;
    private ViewGroup container;
    /**
     * Summaries added by the last populate, kept so the next one can remove them before adding new
     * ones.
     */
    private ArrayList<OrderSummaryFragment> orderFragments = new ArrayList<>();

    /**
     * A null id leaves every summary collapsed.
     */
    public static OrdersFragment create(String orderId) {
        OrdersFragment fragment = new OrdersFragment();
        fragment.orderToShow = orderId;
        return fragment;
    }

    public OrdersFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.cart_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.container = (ViewGroup) view.findViewById(R.id.cart_layout_order_container);

        this.emptyMessage = (TextView) view.findViewById(R.id.cart_layout_order_empty_message);
        this.emptyMessage.setText(R.string.no_orders);
        this.emptyMessage.setVisibility(View.GONE);

        this.progressBar = view.findViewById(R.id.cart_layout_loader);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen reloads the list.
        startReadOrders();
    }

    private void startReadOrders() {

        OptimumApplication app = OptimumApplication.getInstance();
        if (null != app) {
            OptimumProxy proxy = app.getOptimumProxy();
            if (null != proxy) {
                this.emptyMessage.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.VISIBLE);

                final OrdersFragment fragment = this;
                proxy.startLoadOrders(getActivity(), new OptimumProxy.JsonArrayResultCallback() {
                    @Override
                    public void call(JSONArray array) {

                        fragment.populate(Order.createListFromDB(array));
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void populate(ArrayList<Order> orders) {

        // The callback can arrive after the fragment has left its activity; nothing is shown then.
        if (null == orders || null == getActivity() || null == this.container)
            return;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        OrderSummaryFragment fragment;

        // Old summaries and their views are removed first, so reloading does not duplicate
        // entries.
        for (OrderSummaryFragment previous : this.orderFragments) {
            transaction.remove(previous);
        }
        this.orderFragments.clear();
        this.container.removeAllViews();

        for (Order order : orders) {
            fragment = OrderSummaryFragment.create(order);
            // Only the flags are set here; the summary applies them when its view is created.
            fragment.collapseDetails();
            this.orderFragments.add(fragment);
            transaction.add(R.id.cart_layout_order_container, fragment, String.valueOf(order));

            if (null != this.orderToShow && order.getOrderId().equals(this.orderToShow)) {
                fragment.expandDetails();
            }
        }

        // Allows the commit even after the activity has saved its state, in which case the change
        // may not survive a restore.
        transaction.commitAllowingStateLoss();

        final boolean noOrders = orders.isEmpty();
        final OrdersFragment ordersFragment = this;
        // Posted to the container's queue, so it runs after the current main-thread work.
        this.container.post(new Runnable() {
            @Override
            public void run() {
                // the empty message is only meaningful when no order was loaded
                ordersFragment.emptyMessage.setVisibility(noOrders ? View.VISIBLE : View.GONE);
                ordersFragment.progressBar.setVisibility(View.GONE);
            }
        });
    }
}
