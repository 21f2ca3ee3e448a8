/*
 * Builds an explicit intent that opens OrderSummaryActivity for one order ID with an optional
 * title.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.OrderSummaryActivity;

import org.apache.commons.lang3.StringUtils;

public class OrderSummaryIntent extends Intent {

    static public final String ACTION_NAME = OrderSummaryIntent.class.getName();
    static public final String EXTRA_ORDER_ID = ACTION_NAME + ".ORDER_ID";

    public OrderSummaryIntent(Context context, String orderId, String activityTitle) {

        super(ACTION_NAME);

        // The order ID is stored unconditionally, so a null ID reaches the receiver as a null
        // extra.
        this.putExtra(EXTRA_ORDER_ID, orderId);

        // StringUtils.isEmpty is true for both null and "", so either case leaves the title out.
        if (!StringUtils.isEmpty(activityTitle)) {

            this.putExtra(Intent.EXTRA_TITLE, activityTitle);

        }

        this.setClass(context, OrderSummaryActivity.class);

    }

}
