/*
 * Builds an explicit intent for CardListActivity that carries a title, a sede id under the plain
 * key "sede_id" and a flag telling the list to load from static data.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.CardListActivity;

public class TemplatesIntent extends Intent {

    public static final String ACTION_NAME = TemplatesIntent.class.getName();
    public static final String EXTRA_LOAD_FROM_STATIC = ACTION_NAME + ".EXTRA_LOAD_FROM_STATIC";

    public TemplatesIntent(Context packageContext, String name, Integer sedeId, boolean loadFromStatic) {
        super(ACTION_NAME);

        this.putExtra(Intent.EXTRA_TITLE, name);
        // An Integer argument binds to the Serializable overload of putExtra, so a null sedeId is
        // stored as null rather than unboxed.
        this.putExtra("sede_id", sedeId);
        this.putExtra(EXTRA_LOAD_FROM_STATIC, loadFromStatic);
        this.setClass(packageContext, CardListActivity.class);
    }

}
