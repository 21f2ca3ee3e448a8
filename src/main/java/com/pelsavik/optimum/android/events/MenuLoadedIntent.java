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
     * Only the action and the HomeActivity target are set; no extras are written.
     */
    public MenuLoadedIntent(Context context, JSONObject json) {

        super(ACTION_NAME);

        this.json = json;

        this.setClass(context, HomeActivity.class);

    }

}
