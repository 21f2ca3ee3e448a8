/*
 * Holds an id, a file path and a thumbnail Bitmap, set once by the constructor and exposed only
 * through getters.
 */
package com.pelsavik.android;

import android.graphics.Bitmap;

public class ThumbableItem {
    private int id;
    private String filePath;
    private Bitmap thumb;

    public ThumbableItem(int id, String filePath, Bitmap thumb){
        this.id = id;
        this.filePath = filePath;
        this.thumb = thumb;
    }

    public int getId(){
        return this.id;
    }

    public String getFilePath(){
        return filePath;
    }

    public Bitmap getThumb(){
        return thumb;
    }
}
