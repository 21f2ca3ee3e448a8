/*
 * Builds an explicit intent that opens ParkingActivity with a title and the allowed payment types.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ParkingActivity;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;

import java.util.List;

public class ParkingIntent extends Intent {

    static public final String ACTION_NAME = ParkingIntent.class.getName();

    /**
     * The same key as NewParkingIntent, so one reader can handle both intents.
     */
    static public final String EXTRA_PAYMENTS_ALLOWED = NewParkingIntent.EXTRA_PAYMENTS_ALLOWED;

    public ParkingIntent(Context context, String title, List<ParkingBuilderFragment.Payments> paymentsAllowed) {

        super(ACTION_NAME);

        // A null title becomes "", so the title extra is always present.
        this.putExtra(Intent.EXTRA_TITLE, title == null ? "" : title);

        // A null list is stored as an empty string list.
        this.putExtra(EXTRA_PAYMENTS_ALLOWED, NewParkingIntent.parseAllowedPayments(paymentsAllowed));

        this.setClass(context, ParkingActivity.class);

    }

}
