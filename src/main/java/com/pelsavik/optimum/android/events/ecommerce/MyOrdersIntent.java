/*
 * Builds an explicit intent for MyOrdersActivity. A title and an order id are each added only when
 * non-null and non-empty, so a receiver must treat a missing ORDER_ID as no specific order.
 */
package com.pelsavik.optimum.android.events.ecommerce;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.MyOrdersActivity;

public class MyOrdersIntent extends Intent {

    public static final String ACTION_NAME = MyOrdersIntent.class.getName();
    /**
     * The key is the class name plus ".ORDER_ID"; the receiving activity reads the id under this
     * key.
     */
    public static final String ORDER_ID = ACTION_NAME + ".ORDER_ID";

    public MyOrdersIntent(Context packageContext,
                          String title,
                          String orderId) {
        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {
            this.putExtra(Intent.EXTRA_TITLE, title);
        }
        if (orderId != null && !orderId.isEmpty()) {
            this.putExtra(ORDER_ID, orderId);
        }
        this.setClass(packageContext, MyOrdersActivity.class);
    }
}
