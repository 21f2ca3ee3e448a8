/*
 * Builds an intent whose target activity is named by a class-name string. It carries the title
 * under this class's own key rather than Intent.EXTRA_TITLE, with null stored as "".
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

public class WishListIntent extends Intent {

    public static final String ACTION_NAME = WishListIntent.class.getName();
    public static final String EXTRA_TITLE = ACTION_NAME + ".TITLE";

    public WishListIntent(Context packageContext, String className, String title) {
        super(ACTION_NAME);

        this.putExtra(EXTRA_TITLE, title == null ? "" : title);
        this.setClassName(packageContext, className);
    }

}
