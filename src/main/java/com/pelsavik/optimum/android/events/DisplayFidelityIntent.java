/*
 * Builds an intent that opens a fidelity screen whose activity class name comes from a string
 * resource, carrying an optional title and the serialized fidelity data.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;

import org.json.JSONObject;

public class DisplayFidelityIntent extends Intent {

    static public final String ACTION_NAME = DisplayFidelityIntent.class.getName();

    static public final String EXTRA_FIDELITY = ACTION_NAME + ".FIDELITY";

    private JSONObject fidelity;

    public DisplayFidelityIntent(Context context, String title, Fidelity fidelity) {

        super(ACTION_NAME);

        // The target is looked up in resources rather than fixed in code, so changing that string
        // changes which activity opens.
        String classname = context.getResources().getString(R.string.activity_displayfidelity_classname);

        if (title != null && !title.isEmpty()) {

            this.putExtra(EXTRA_TITLE, title);

        }

        // serialize() is called unconditionally, so the fidelity argument must not be null.
        this.putExtra(EXTRA_FIDELITY, fidelity.serialize());

        this.setClassName(context, classname);

    }

}
