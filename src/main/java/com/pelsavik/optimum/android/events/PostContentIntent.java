/*
 * Builds an intent whose target activity is chosen from a menu type: TABLE, DETAIL_GALLERY, MOSAIC
 * and ELENCO_SEDI each open their own screen. Three constructors chain into the full one, filling
 * in a null title, a null payload and tokenRequired false. Optional extras are added only when
 * present, while the token flag and the type value are always stored. The type is recorded twice,
 * as a category and as an extra.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.ElencoPostsActivity;
import com.pelsavik.optimum.android.activity.ElencoSedi;
import com.pelsavik.optimum.android.activity.MosaicActivity;
import com.pelsavik.optimum.android.activity.PostDetailActivity;
import com.pelsavik.optimum.android.helper.menu.MenuType;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostContentIntent extends Intent {

    static public final String ACTION_NAME = PostContentIntent.class.getName();
    static public final String EXTRA_JSON = ACTION_NAME + ".JSON";
    static public final String EXTRA_URL = ACTION_NAME + ".URL";
    static public final String EXTRA_PAYLOAD = ACTION_NAME + ".PAYLOAD";
    static public final String EXTRA_TOKEN_REQUIRED = ACTION_NAME + ".TOKEN_REQUIRED";
    static public final String EXTRA_TYPE = ACTION_NAME + ".TYPE";
    /**
     * Kept on the instance as well as being stored as text in EXTRA_JSON.
     */
    private final JSONArray json;

    /**
     * Passes a null title, which the full constructor then leaves out.
     */
    public PostContentIntent(Context context, MenuType type, String url, JSONArray json) {

        this(context, null, type, url, json);

    }

    /**
     * Passes a null payload and tokenRequired false.
     */
    public PostContentIntent(Context context, String title, MenuType type, String url, JSONArray json) {

        this(context, title, type, null, url, json, false);

    }

    public PostContentIntent(Context context, String title, MenuType type, JSONObject payload, String url, JSONArray json, boolean tokenRequired) {

        super(ACTION_NAME);

        this.json = json;

        // type.toValue() is used as a category, so filters can match on it; type must not be null,
        // because both this call and the switch use it.
        this.addCategory(type.toValue());

        Class activity = null;

        // Any type not listed here leaves activity null, so no component is set and the intent
        // keeps only its action and category.
        switch (type) {

            case TABLE:

                activity = ElencoPostsActivity.class;

                break;

            case DETAIL_GALLERY:

                activity = PostDetailActivity.class;

                break;

            case MOSAIC:

                activity = MosaicActivity.class;

                break;

            case ELENCO_SEDI:

                activity = ElencoSedi.class;

                break;

        }

        // A null or empty URL is skipped.
        if (url != null && !url.isEmpty()) {

            this.putExtra(EXTRA_URL, url);

        }

        // The JSON array travels only as text, so the receiver must parse it again.
        if (this.json != null) {

            this.putExtra(EXTRA_JSON, this.json.toString());

        }

        if (title != null && !title.isEmpty()) {

            // Here EXTRA_TITLE is Intent.EXTRA_TITLE, which this class inherits.
            this.putExtra(EXTRA_TITLE, title);

        }

        if (payload != null) {

            this.putExtra(EXTRA_PAYLOAD, payload.toString());

        }

        // Always stored, so a receiver reading it sees false when the shorter constructors are
        // used.
        this.putExtra(EXTRA_TOKEN_REQUIRED, tokenRequired);

        // The same value as the category, stored so the receiver can read it without inspecting
        // categories.
        this.putExtra(EXTRA_TYPE, type.toValue());

        if (activity != null) {

            this.setClass(context, activity);

        }

    }

}
