/*
 * Builds an explicit intent that opens SelectFidelityActivity with a title and, depending on the
 * constructor, a result-routing flag, a request code and a shop id. The action string is the
 * class's own qualified name, and each extra key is that name plus a suffix.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.SelectFidelityActivity;

public class SelectFidelityIntent extends Intent {

    /**
     * This resolves to the fully qualified class name, so EXTRA_SHOP_ID becomes that name followed
     * by ".EXTRA_SHOP_ID"; the fidelity-id key ends in ".FIDELITY_ID" without the EXTRA_ prefix.
     */
    public static final String ACTION_NAME = SelectFidelityIntent.class.getName();
    public static final String EXTRA_REQUEST_CODE = ACTION_NAME + ".EXTRA_REQUEST_CODE";
    public static final String EXTRA_RESULT_TO_STATIC = ACTION_NAME + ".EXTRA_RESULT_TO_STATIC";
    public static final String EXTRA_RESULT_FIDELITY_ID = ACTION_NAME + ".FIDELITY_ID";
    public static final String EXTRA_SHOP_ID = ACTION_NAME + ".EXTRA_SHOP_ID";

    /**
     * The request code and shop id extras are left absent, so the receiver gets whatever default
     * it passes when reading them. The static-result flag is fixed to false.
     */
    public SelectFidelityIntent(Context packageContext, String title) {
        super(ACTION_NAME);
        this.putExtra(Intent.EXTRA_TITLE, title);
        this.putExtra(EXTRA_RESULT_TO_STATIC, false);
        this.setClass(packageContext, SelectFidelityActivity.class);
    }

    /**
     * An intent does not carry the code given to startActivityForResult, so request_code is also
     * stored as an extra for the opened activity to read.
     */
    public SelectFidelityIntent(Context packageContext,
                                String title,
                                boolean resultToStatic,
                                int request_code) {
        super(ACTION_NAME);
        this.putExtra(Intent.EXTRA_TITLE, title);
        this.putExtra(EXTRA_RESULT_TO_STATIC, resultToStatic);
        this.putExtra(EXTRA_REQUEST_CODE, request_code);
        this.setClass(packageContext, SelectFidelityActivity.class);
    }

    /**
     * This repeats the four-argument steps instead of chaining to them, so any new extra has to be
     * added to each constructor.
     */
    public SelectFidelityIntent(Context packageContext,
                                String title,
                                boolean resultToStatic,
                                int request_code,
                                int shopId) {
        super(ACTION_NAME);
        this.putExtra(Intent.EXTRA_TITLE, title);
        this.putExtra(EXTRA_RESULT_TO_STATIC, resultToStatic);
        this.putExtra(EXTRA_REQUEST_CODE, request_code);
        this.putExtra(EXTRA_SHOP_ID, shopId);
        this.setClass(packageContext, SelectFidelityActivity.class);
    }
}
