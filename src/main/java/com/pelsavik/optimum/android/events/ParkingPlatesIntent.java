/*
 * Builds an explicit intent that opens ParkingPlatesActivity with a title and a flag; the shorter
 * constructor passes false for the flag.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ParkingPlatesActivity;

/**
 * Display the ParkingPlatesActivity.
 */
public class ParkingPlatesIntent extends Intent {

    /**
     * The name of the action of this intent.
     */
    static public final String ACTION_NAME = ParkingPlatesIntent.class.getName();

    static public final String EXTRA_REQUEST_CODE = ACTION_NAME + ".EXTRA_REQUEST_CODE";

    static public final String EXTRA_RESULT_TO_STATIC = ACTION_NAME + ".EXTRA_RESULT_TO_STATIC";

    /**
     * Equivalent to calling the full constructor with resultToStatic false.
     */
    public ParkingPlatesIntent(Context context, String title) {

        this(context, title, false);

    }

    public ParkingPlatesIntent(Context context, String title, boolean resultToStatic) {

        super(ACTION_NAME);

        // A null title is replaced by "", so the receiver always finds a title extra.
        this.putExtra(Intent.EXTRA_TITLE, ((title==null)?"":title));

        // The flag is stored even when false, so the receiver can read it without a default.
        this.putExtra(EXTRA_RESULT_TO_STATIC, resultToStatic);

        this.setClass(context, ParkingPlatesActivity.class);

    }

}
