/*
 * Holds a titled list of images parsed from a gallery JSON object and keeps its own copy of that
 * JSON so serialize can return it. The constructor and deserialize both end in parseJSONObject,
 * which picks the title and builds ImageHolder entries. addImages later appends to both the list
 * and the stored JSON images array.
 */
package com.pelsavik.optimum.android.helper.posts;

import android.util.Log;

import com.pelsavik.android.StringUtils;
import com.pelsavik.optimum.android.helper.images.ImageHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery {

    private JSONObject json;
    private ArrayList<ImageHolder> images = new ArrayList<>();
    private String title = "";
    
    public Gallery(JSONObject json) {
        if (json != null) {
            try {
                // Re-parsing the text gives an independent object, so later edits by addImages
                // leave the caller's JSON untouched.
                this.json = new JSONObject(json.toString());
            } catch (JSONException e) {
                this.json = null;
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        } else {
            this.json = null;
        }
        parseJSONObject();
    }

    public static Gallery deserialize(String json) {
        JSONObject tmp = null;
        try {
            tmp = new JSONObject(json);
        } catch (JSONException e) {
        	
        	// On a parse error, the log shows the first stack frame inside this class as method
        	// and line when one exists, and the full trace otherwise. A Gallery with null JSON is
        	// still returned, so it has no images and an empty title.
        	StackTraceElement found = null;
        	String className = Gallery.class.getName();
        	for(StackTraceElement stackTraceElement: e.getStackTrace()) {
        		if(stackTraceElement.getClassName().equals(className)) {
        			found = stackTraceElement;
        			break;
        		}
        	}
        	
        	if(found == null) {
        		Log.e(Gallery.class.getSimpleName(), e.getMessage(), e);
        	} else {
        		Log.e(Gallery.class.getSimpleName(), String.format("%s [%d]: %s", found.getMethodName(), found.getLineNumber(), e.getMessage()));
        	}
        }
        return new Gallery(tmp);
    }

    private void parseJSONObject() {
        if (json != null) {
            // The title falls back from titolo to titolo_en to titolo_it, and an empty string
            // counts as missing; the same order is used for each image title.
            String titoloCartella = json.optString("titolo", "");
            if (titoloCartella.isEmpty())
                titoloCartella = json.optString("titolo_en", "");
            if (titoloCartella.isEmpty())
                titoloCartella = json.optString("titolo_it", "");
            setTitle(titoloCartella);
            JSONArray images = json.optJSONArray("images");
            if (images == null)
                images = new JSONArray();
            for (int i = 0; i < images.length(); i++) {
                JSONObject imgObj   = images.optJSONObject(i);
                if (imgObj==null)
                    continue;

                // Entries without an image object are skipped, so the list can be shorter than the
                // JSON array.
                JSONObject imgTmpObj = imgObj.optJSONObject("image");
                if (imgTmpObj == null)
                    continue;

                String titoloImg = imgObj.optString("titolo", "");
                if (titoloImg.isEmpty())
                    titoloImg = imgObj.optString("titolo_en", "");
                if (titoloImg.isEmpty())
                    titoloImg = imgObj.optString("titolo_it", "");

                // A missing ordinamento defaults to the count of images already kept, so the third
                // kept image gets 2.
                ImageHolder img = new ImageHolder(imgObj.optInt("ordinamento",this.images.size()),
                        titoloImg,
                        imgTmpObj.optString("url", ""),
                        imgObj.optString("updated", "1"),
                        imgTmpObj.optString("updated", "1"),
                        this.title);
                this.images.add(img);
            }
        }
    }

    public ArrayList<ImageHolder> getImages() {
        return images;
    }

    public String serialize() {
        return json == null ? "" : json.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.title = StringUtils.stripShortCodes(this.title);
    }

    /**
     * Each added image gets an ordinamento equal to the current count, so it is numbered after the
     * existing images. The copy is also appended to the stored images array when that array
     * exists, which keeps serialize in step with the list.
     */
    public void addImages(ArrayList<ImageHolder> images) {
        for (ImageHolder image : images) {
            JSONObject copy = image.getJson();
            try {
                copy.put("ordinamento",this.images.size());
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            ImageHolder encoded = new ImageHolder(copy,this.images.size(),getTitle());
            this.images.add(encoded);
            JSONArray ret = json.optJSONArray("images");
            if (ret!=null)
                ret.put(copy);
        }
    }
}
