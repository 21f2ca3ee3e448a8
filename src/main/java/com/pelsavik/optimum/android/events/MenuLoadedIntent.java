package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.HomeActivity;

import org.json.JSONObject;

public class MenuLoadedIntent extends Intent {

    static public final String ACTION_NAME = MenuLoadedIntent.class.getName();

    static public final String EXTRA_JSON = ACTION_NAME + ".JSON";

    private final JSONObject json;

    /**
     * Targets HomeActivity. The JSON is stored as a string under EXTRA_JSON, so the receiver has to
     * parse it back.
     */
    public MenuLoadedIntent(Context context, JSONObject json) {

        super(ACTION_NAME);

        this.json = json;

        if (json != null) {

            this.putExtra(EXTRA_JSON, json.toString());

        }

        this.setClass(context, HomeActivity.class);

    }

}
