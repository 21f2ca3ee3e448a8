/*
 * Builds an explicit intent that opens SediListActivity with a title and two flags whose keys
 * ParkIntent reuses.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.SediListActivity;

public class SediIntent extends Intent {

    static public final String ACTION_NAME = SediIntent.class.getName();

    static public final String EXTRA_REQUEST_CODE = ACTION_NAME + ".EXTRA_REQUEST_CODE";

    /**
     * ParkIntent stores its flags under these keys too, so changing them changes both intents.
     */
    static public final String EXTRA_LOAD_FROM_STATIC = ACTION_NAME + ".EXTRA_LOAD_FROM_STATIC";
    static public final String EXTRA_RESULT_TO_STATIC = ACTION_NAME + ".EXTRA_RESULT_TO_STATIC";

    public SediIntent(Context context, String title, boolean loadFromStatic, boolean resultToStatic) {

        super(ACTION_NAME);

        // The title is stored even when null, unlike the intents that check for null or empty
        // first.
        this.putExtra(Intent.EXTRA_TITLE, title);

        // Both flags are always written, so the receiver does not need a default for either.
        this.putExtra(EXTRA_LOAD_FROM_STATIC, loadFromStatic);
        this.putExtra(EXTRA_RESULT_TO_STATIC, resultToStatic);

        this.setClass(context, SediListActivity.class);

    }

}
