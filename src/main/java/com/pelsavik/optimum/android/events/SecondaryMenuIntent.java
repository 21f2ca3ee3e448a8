/*
 * Builds an explicit intent that opens SecondaryMenuActivity with an optional title and optional
 * JSON data.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.SecondaryMenuActivity;

import org.json.JSONObject;

public class SecondaryMenuIntent extends Intent {

    static public final String ACTION_NAME = SecondaryMenuIntent.class.getName();

    static public final String EXTRA_JSON = ACTION_NAME + ".JSON";

    public SecondaryMenuIntent(Context context, String title, JSONObject json) {

        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {

            this.putExtra(Intent.EXTRA_TITLE, title);

        }

        // Only the string form is stored, so the receiver must parse it again; a null object
        // leaves the extra absent.
        if (json != null) {

            this.putExtra(EXTRA_JSON, json.toString());

        }

        this.setClass(context, SecondaryMenuActivity.class);

    }

}
