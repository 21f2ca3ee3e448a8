/*
 * Loads the app menu asynchronously through OptimumProxy and parses it into a MenuEntry tree. It
 * stores the root on the application object, where getRoot reads it back. getRoot returns whatever
 * was last stored, so it reflects a new load only after the proxy callback has run.
 */
package com.pelsavik.optimum.android.helper.menu;

import android.content.Context;
import android.util.Log;

import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.MenuLoadedIntent;

import org.json.JSONObject;

public class MenuHolder {
    public static void startLoadMenu(final Context context, final Callback<MenuEntry> callback) {
        OptimumProxy.getInstance().startLoadMenu(context, new OptimumProxy.JsonResultCallback() {
            public void call(JSONObject json) {
                MenuParser parser = new MenuParser();
                MenuEntry root = parser.parse(json);

                // A credits entry at level 2 is appended to the newly parsed root, so it comes
                // after every parsed top-level child.
                root.getChildren().add(new MenuEntry(context.getResources().getString(R.string.credits), "", 2, MenuType.CREDITS));

                // The root is stored before the MenuLoadedIntent activity starts and before the
                // caller's callback runs, so both can read it through getRoot.
                OptimumApplication.getInstance().setAppMenu(root);

                MenuLoadedIntent intent = new MenuLoadedIntent(context, json);
                context.startActivity(intent);

                // Any exception from the callback is caught and logged here.
                if (callback != null) {
                    try {
                        callback.call(root);
                    } catch (Exception e) {
                        Log.e("MenuHolder", "Menu loaded callback failed", e);
                    }
                }
            }
        });
    }

    public static MenuEntry getRoot() {
        return OptimumApplication.getInstance().getAppMenu();
    }
}
