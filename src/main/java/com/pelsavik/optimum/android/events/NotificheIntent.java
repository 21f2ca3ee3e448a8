/*
 * Builds an explicit intent that opens NotificheActivity, adding the title only when it is neither
 * null nor empty.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.NotificheActivity;

public class NotificheIntent extends Intent {

    static public final String ACTION_NAME = NotificheIntent.class.getName();

    public NotificheIntent(Context context, String title) {

        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {

            this.putExtra(Intent.EXTRA_TITLE, title);

        }

        this.setClass(context, NotificheActivity.class);

    }

}
