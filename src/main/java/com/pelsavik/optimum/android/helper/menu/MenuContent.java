/*
 * Reads url and posts from a content object once, at construction. A null object leaves both
 * fields unset.
 */
package com.pelsavik.optimum.android.helper.menu;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuContent {
    private JSONObject json;
    private String url;
    private JSONArray posts;

    public MenuContent(JSONObject json) {
        super();
        this.json = json;
        parse();
    }

    private void parse() {
        if (json != null) {
            // isNull is true for a missing key or a JSON null, so either case leaves the field
            // null.
            if (!json.isNull("url"))
                url = json.optString("url");

            if (!json.isNull("posts"))
                posts = json.optJSONArray("posts");
        }
    }

    public boolean hasPosts() {
        // An empty posts array counts the same as no posts.
        return (posts != null && posts.length() > 0);
    }

    public String getUrl() {
        // An empty url is reported as null, so callers need to test only for null.
        return url == null || url.isEmpty() ? null : url;
    }

    public JSONArray getPosts() {
        return posts;
    }
}
