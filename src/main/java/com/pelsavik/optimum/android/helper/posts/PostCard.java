/*
 * Card post that can be limited to certain sedi. isAvailableFor returns true when the card lists
 * no sedi; otherwise it returns true only if one of its sedi has the same id as the given one.
 */
package com.pelsavik.optimum.android.helper.posts;

import org.json.JSONObject;

public class PostCard extends Post {

    protected PostCard(JSONObject json) {
        super(json);
    }

    public boolean isAvailableFor(PostSede sede){

        boolean retVal = true;

        if(sedi.size() != 0) {
            retVal = false;

            for (PostSede mSede : sedi) {
                if (mSede.getId().equals(sede.getId())) {
                    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }
}
