/*
 * Builds an explicit intent for ECommerceActivity with an optional title. The category menu is
 * handed over by assigning a static field on the activity rather than as an extra.
 */
package com.pelsavik.optimum.android.events.ecommerce;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ECommerceActivity;
import com.pelsavik.optimum.android.helper.menu.MenuEntry;

public class ECommerceIntent extends Intent {

    public static final String ACTION_NAME = ECommerceIntent.class.getName();

    public ECommerceIntent(Context packageContext,
                           String title,
                           MenuEntry menu) {
        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {
            this.putExtra(Intent.EXTRA_TITLE, title);
        }

        // The menu is set when the intent is constructed, not when it is started, so the most
        // recently constructed ECommerceIntent decides which menu the activity sees.
        ECommerceActivity.categoryMenuRoot = menu;
        this.setClass(packageContext, ECommerceActivity.class);
    }
}
