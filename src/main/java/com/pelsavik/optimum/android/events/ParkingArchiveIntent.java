/*
 * Builds an explicit intent that opens ParkingArchiveActivity with a title, a filter and the
 * allowed payment types.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ParkingArchiveActivity;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;

import java.util.ArrayList;

public class ParkingArchiveIntent extends Intent {

    /**
     * The action comes from ParkingIntent's class name, so this intent has the same action string
     * as ParkingIntent.
     */
    static public final String ACTION_NAME = ParkingIntent.class.getName();

    static public final String EXTRA_FILTER = ACTION_NAME + ".FILTER";

    /**
     * Aliases NewParkingIntent's key so that every parking screen reads the payment list from the
     * same place.
     */
    static public final String EXTRA_PAYMENTS_ALLOWED = NewParkingIntent.EXTRA_PAYMENTS_ALLOWED;

    public enum Filter {

        NONE,

        ACTIVES,

        FINISHED;

    }

    public ParkingArchiveIntent(Context context, String title, Filter filter, ArrayList<ParkingBuilderFragment.Payments> paymentsAllowed) {

        super(ACTION_NAME);

        this.putExtra(Intent.EXTRA_TITLE, title == null ? "" : title);

        // The enum is stored as a Serializable, and a null filter is stored as null rather than
        // being replaced by NONE.
        this.putExtra(EXTRA_FILTER, filter);

        // The list is stored as strings; the receiver rebuilds the enums with
        // NewParkingIntent.parsePaymentsAllowed.
        this.putExtra(NewParkingIntent.EXTRA_PAYMENTS_ALLOWED, NewParkingIntent.parseAllowedPayments(paymentsAllowed));

        this.setClass(context, ParkingArchiveActivity.class);

    }

}
