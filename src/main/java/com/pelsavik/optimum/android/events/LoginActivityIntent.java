/*
 * Builds an explicit intent that opens LoginActivity with no extras.
 */
package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;

import com.pelsavik.optimum.android.activity.LoginActivity;

public class LoginActivityIntent extends Intent {

    static public final String ACTION_NAME = LoginActivityIntent.class.getName();

    public LoginActivityIntent(Context context) {

        super(ACTION_NAME);

        this.setClass(context, LoginActivity.class);

    }

}
