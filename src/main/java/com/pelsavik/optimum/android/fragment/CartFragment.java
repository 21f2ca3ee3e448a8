/*
 * Shows the current subscriber's cart as one OrderFragment per order, added through the activity's
 * fragment manager into the order container. populate builds them when the view is created, and
 * again when the subscriber changes while this fragment is resumed. All order fragments share one
 * listener: when one starts checkout, the others are hidden and that one stays shown.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.ecommerce.Cart;
import com.pelsavik.optimum.android.helper.ecommerce.Order;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.util.ArrayList;

public class CartFragment extends Fragment
{
  /**
   * The order fragments currently added, kept so that a repopulate or onDestroyView can detach the
   * shared listener from them, and a repopulate can remove them.
   */
  private ArrayList<OrderFragment> orderFragments = new ArrayList<OrderFragment>();
  private ViewGroup container;
  /**
   * Created once on the first populate with orders and then reused, so the same instance passed to
   * addListener can later be passed to removeListener.
   */
  private OrderFragment.Listener orderFragmentListener;
  // Another subscriber has another cart, so the orders are shown again.
  private OptimumApplication.SubscriberChangeListener subscriberChangeListener = new OptimumApplication.SubscriberChangeListener()
  {
    @Override
    public void changed(Context ctx, Subscriber subscriber)
    {
      populate();
    }
  };
  private View emptyCartMessage;

  public static Fragment create()
  {
    CartFragment result = new CartFragment();
    return (result);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View result = inflater.inflate(R.layout.cart_layout, container, false);
    return (result);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.container = (ViewGroup)view.findViewById(R.id.cart_layout_order_container);
    this.emptyCartMessage = view.findViewById(R.id.cart_layout_order_empty_message);

    populate();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    OptimumApplication application = OptimumApplication.getInstance();
    if(application != null)
    {
      application.addSubscriberChangeListener(subscriberChangeListener);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    OptimumApplication application = OptimumApplication.getInstance();
    if(application != null)
    {
      application.removeSubscriberChangeListener(subscriberChangeListener);
    }
  }

  @Override
  public void onDestroyView()
  {
    // Order listeners stay attached while paused, since a login result that starts the checkout
    // comes before onResume. They are detached with the view.
    for(OrderFragment orderFragment : this.orderFragments)
    {
      orderFragment.removeListener(this.orderFragmentListener);
    }
    super.onDestroyView();
  }

  private void populate()
  {
    // Does nothing before onViewCreated has set the container. A cart whose total quantity is
    // zero, or with no order list, leaves the container as it is.
    if(this.container != null)
    {
      final OptimumApplication application = OptimumApplication.getInstance();
      final Subscriber subscriber = application.getSubscriber();
      application.getEcommerceManager();
      final Cart cart = application.getCart();
      final int qtaGrandTotal = cart.getQtaGrandTotal(subscriber);

      if(qtaGrandTotal > 0)
      {
        final ArrayList<Order> orders = cart.getOrders(subscriber);
        if(orders != null)
        {
          final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          if(this.orderFragmentListener == null)
          {
            final CartFragment fragment = this;
            this.orderFragmentListener = new OrderFragment.Listener()
            {
              @Override
              public void checkoutStarted(OrderFragment orderFragment)
              {
                for (OrderFragment other : fragment.orderFragments)
                {
                  if (other != orderFragment)
                  {
                    other.getView().setVisibility(View.GONE);
                  }
                }

                orderFragment.getView().setVisibility(View.VISIBLE);
              }
            };
          }
          // Earlier order fragments lose the listener and are removed in the same transaction that
          // adds the new ones. The container is also emptied, so no views from the old orders
          // remain.
          for(OrderFragment orderFragment : this.orderFragments)
          {
            orderFragment.removeListener(this.orderFragmentListener);
            ft.remove(orderFragment);
          }
          this.orderFragments.clear();
          this.container.removeAllViews();
          for(Order order : orders)
          {
            final OrderFragment fragment = OrderFragment.create(order);
            this.orderFragments.add(fragment);
            fragment.addListener(this.orderFragmentListener);
            // Each fragment is tagged with its order's string form. commit is asynchronous, so the
            // new views appear only after the transaction runs.
            ft.add(R.id.cart_layout_order_container, fragment, String.valueOf(order));
          }
          ft.commit();
        }
      }
    }
  }
}
