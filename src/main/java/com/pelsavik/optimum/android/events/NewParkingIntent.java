/*
 * Builds an explicit intent that opens ParkingBuilderActivity with a title, two URLs and a list of
 * allowed payment types. It also provides the two helpers that the other parking intents use to
 * move that list through an intent: one turns the enum values into strings for storage, the other
 * turns stored strings back into enum values.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ParkingBuilderActivity;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;

import java.util.ArrayList;
import java.util.List;

public class NewParkingIntent extends Intent {

    static public final String ACTION_NAME = NewParkingIntent.class.getName();

    static public final String EXTRA_PARK_URL = ACTION_NAME + ".PARK_URL";
    static public final String EXTRA_SOSTA_URL = ACTION_NAME + ".SOSTA_URL";

    static public final String EXTRA_PAYMENTS_ALLOWED = ACTION_NAME + ".PAYMENTS_ALLOWED";

    public NewParkingIntent(Context context, String title, String parkUrl, String sostaUrl, List<ParkingBuilderFragment.Payments> paymentsAllowed) {

        super(ACTION_NAME);

        // The title and both URLs are stored even when null, so the receiver may get null for any
        // of them.
        this.putExtra(Intent.EXTRA_TITLE, title);

        this.putExtra(EXTRA_PARK_URL, parkUrl);
        this.putExtra(EXTRA_SOSTA_URL, sostaUrl);

        // The enum list is first flattened to a string ArrayList, which an intent can carry
        // directly.
        this.putExtra(EXTRA_PAYMENTS_ALLOWED, parseAllowedPayments(paymentsAllowed));

        this.setClass(context, ParkingBuilderActivity.class);

    }

    /**
     * Maps each Payments value to its getValue() string and keeps the order, so a list of two
     * values gives two strings; a null list gives an empty list, never null.
     */
    static public ArrayList<String> parseAllowedPayments(List<ParkingBuilderFragment.Payments> paymentsAllowed) {

        ArrayList<String> aux = new ArrayList<>();

        if (paymentsAllowed != null) {

            for (ParkingBuilderFragment.Payments allowed : paymentsAllowed) {

                aux.add(allowed.getValue());

            }

        }

        return aux;

    }

    /**
     * Reverses parseAllowedPayments by passing each string to Payments.parse in order; a null
     * input yields an empty list.
     */
    static public List<ParkingBuilderFragment.Payments> parsePaymentsAllowed(List<String> paymentsAllowed) {

        ArrayList<ParkingBuilderFragment.Payments> aux = new ArrayList<>();

        if (paymentsAllowed != null) {

            for (String s : paymentsAllowed) {

                aux.add(ParkingBuilderFragment.Payments.parse(s));

            }

        }

        return aux;

    }

}
