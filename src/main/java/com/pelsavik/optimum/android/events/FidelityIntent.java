/*
 * Builds an intent with an optional title that targets an activity given by class name within the
 * calling context's package.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

public class FidelityIntent extends Intent {

    static public final String ACTION_NAME = FidelityIntent.class.getName();

    public FidelityIntent(Context context, String title, String classname) {

        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {

            this.putExtra(Intent.EXTRA_TITLE, title);

        }

        // The target comes from a string argument, so any activity in this package can be opened.
        this.setClassName(context, classname);

    }

}
