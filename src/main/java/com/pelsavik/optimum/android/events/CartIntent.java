package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.CartActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Display the shopping cart of the current user.
 */
public class CartIntent extends Intent {

    /**
     * The name of the action of this intent.
     */
    static public final String ACTION_NAME = CartIntent.class.getName();

    /**
     * Construct an intent to display the shopping cart of the current user.
     * @param context A context, usually "this" of the invoking activity.
     * @param activityTitle Activity title.
     */
    public CartIntent(Context context, String activityTitle) {

        super(ACTION_NAME);

        // StringUtils.isEmpty is true for both null and "", so either one leaves the title extra
        // unset.
        if (! StringUtils.isEmpty(activityTitle)) {

            this.putExtra(Intent.EXTRA_TITLE, activityTitle);

        }

        // An explicit component means the action name plays no part in routing this intent to
        // CartActivity.
        this.setClass(context, CartActivity.class);

    }

}
