/*
 * Post subtype that only passes its JSON to Post.
 */
package com.pelsavik.optimum.android.helper.posts;

import org.json.JSONObject;

public class PostScheda extends Post {
    protected PostScheda(JSONObject json) {
        super(json);
    }
}
