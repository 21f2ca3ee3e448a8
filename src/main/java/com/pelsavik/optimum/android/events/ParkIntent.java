/*
 * Builds an explicit intent that opens ParkListActivity with a title and two flags.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ParkListActivity;

public class ParkIntent extends Intent {

    static public final String ACTION_NAME = ParkIntent.class.getName();

    public ParkIntent(Context context, String title, boolean loadFromStatic, boolean resultToStatic) {

        super(ACTION_NAME);

        this.putExtra(Intent.EXTRA_TITLE, title);

        // The flags are stored under SediIntent's keys, so a receiver that reads with those
        // constants works for both intents.
        this.putExtra(SediIntent.EXTRA_LOAD_FROM_STATIC, loadFromStatic);
        this.putExtra(SediIntent.EXTRA_RESULT_TO_STATIC, resultToStatic);

        this.setClass(context, ParkListActivity.class);

    }

}
