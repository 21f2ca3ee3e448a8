/*
 * Builds an explicit intent whose action is its own class name, carrying an optional title and URL
 * and aimed at an activity named at run time by a string.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

public class AlpineIntent extends Intent {

    static public final String ACTION_NAME = AlpineIntent.class.getName();

    static public final String EXTRA_URL = ACTION_NAME + ".URL";

    public AlpineIntent(Context context, String classname, String title, String url) {

        super(ACTION_NAME);

        // Null or empty values are skipped, so the receiver must treat a missing title or URL as
        // absent rather than empty.
        if (title != null && !title.isEmpty()) {

            this.putExtra(Intent.EXTRA_TITLE, title);

        }

        if (url != null && !url.isEmpty()) {

            this.putExtra(EXTRA_URL, url);

        }

        // The class name is resolved against the context's own package, so it must name an
        // activity in this application.
        this.setClassName(context, classname);

    }

}
