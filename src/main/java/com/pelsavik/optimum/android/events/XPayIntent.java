/*
 * Builds an explicit intent for XPayActivity carrying a title, the JSON payload as a string, and a
 * freshly generated UUID token.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.XPayActivity;

import java.util.UUID;

import org.json.JSONObject;

public class XPayIntent extends Intent {

    public static final String ACTION_NAME = XPayIntent.class.getName();
    public static final String EXTRA_JSON = ACTION_NAME + ".EXTRA_JSON";

    public XPayIntent(Context packageContext, String field, JSONObject json) {
        super(ACTION_NAME);

        this.putExtra(Intent.EXTRA_TITLE, field);

        // A new token is generated on every construction and written into a static field on
        // XPayActivity as well as the extra, so the activity can compare the two. Building another
        // intent replaces the stored value.
        XPayActivity.PrivateToken = UUID.randomUUID().toString();
        this.putExtra(
                "BaseAppCompatActivity.INTENT_EXTRA_PRIVATE_TOKEN",
                XPayActivity.PrivateToken
        );
        // The JSON is passed as its string form; a null json throws here.
        this.putExtra(EXTRA_JSON, json.toString());
        this.setClass(packageContext, XPayActivity.class);
    }

}
