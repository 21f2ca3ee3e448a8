/*
 * Maps plain names and URLs to File paths inside the app's cache directory; it only builds paths
 * and never creates, reads or writes the cached files themselves.
 */
package com.pelsavik.optimum.android.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CacheHelper {
    final private Context context;
    final private File cacheDir;

    public CacheHelper(Context context) {
        this.context = context;
        this.cacheDir = this.context.getCacheDir();
        if (!cacheDir.exists()) {
            try {
                cacheDir.createNewFile();
            } catch (IOException e1) {
            }
        }
    }

    public File getFile(String filename) {
        File imageFile = new File(this.cacheDir, filename);
        return imageFile;
    }

    private String getUrlFilename(String url) {
        String filename = url;
        try {
            filename = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
        }
        return filename;
    }

    public File getFromUrl(String url) {
        return getFile(this.getUrlFilename(url));
    }
}
