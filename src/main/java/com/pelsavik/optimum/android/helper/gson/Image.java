/*
 * Gson holder for one image's url and image_id. A missing url stays empty and a missing id stays
 * 0.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

public class Image {
    @SerializedName("url")
    private String url = "";

    @SerializedName("image_id")
    private int id = 0;

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }
}
