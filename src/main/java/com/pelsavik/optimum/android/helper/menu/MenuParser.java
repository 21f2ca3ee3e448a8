/*
 * Thin wrapper that turns a JSON object or a JSON string into a MenuEntry root. The string form
 * throws JSONException on invalid text.
 */
package com.pelsavik.optimum.android.helper.menu;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuParser {
    public MenuParser() {
        super();
    }

    public MenuEntry parse(JSONObject json) {
        MenuEntry root = new MenuEntry(json);
        return root;
    }

    public MenuEntry parse(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        return parse(json);
    }
}
