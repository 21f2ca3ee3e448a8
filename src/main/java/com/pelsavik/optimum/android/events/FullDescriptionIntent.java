/*
 * Builds an explicit intent that opens FullDescriptionActivity with a title and a description,
 * each always present.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.FullDescriptionActivity;

public class FullDescriptionIntent extends Intent {

    static public final String ACTION_NAME = FullDescriptionIntent.class.getName();

    static public final String EXTRA_DESC = ACTION_NAME + ".DESC";

    /**
     * This constant hides Intent.EXTRA_TITLE inside this class, so the title is stored under this
     * prefixed key and not the standard one.
     */
    static public final String EXTRA_TITLE = ACTION_NAME + ".TITLE";

    public FullDescriptionIntent(Context context, String title, String description) {

        super(ACTION_NAME);

        // A null title or description becomes "", so the receiver always finds both extras.
        this.putExtra(EXTRA_TITLE, (title == null) ? "" : title);

        this.putExtra(EXTRA_DESC, (description == null) ? "" : description);

        this.setClass(context, FullDescriptionActivity.class);

    }

}
