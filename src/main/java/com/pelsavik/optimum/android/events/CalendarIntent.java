/*
 * Builds an explicit intent that opens CalendarActivity with an optional title and an optional
 * JSON payload.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.CalendarActivity;

import org.json.JSONObject;

public class CalendarIntent extends Intent {

    static public final String ACTION_NAME = CalendarIntent.class.getName();

    static public final String EXTRA_JSON = ACTION_NAME + ".JSON";

    public CalendarIntent(Context context, String title, JSONObject json) {

        super(ACTION_NAME);

        if (title != null && !title.isEmpty()) {

            this.putExtra(Intent.EXTRA_TITLE, title);

        }

        // Only the JSON text is stored, under EXTRA_JSON, so the receiving activity has to parse
        // it again; a null object leaves the extra out entirely.
        if (json != null) {

            this.putExtra(EXTRA_JSON, json.toString());

        }

        this.setClass(context, CalendarActivity.class);

    }

}
