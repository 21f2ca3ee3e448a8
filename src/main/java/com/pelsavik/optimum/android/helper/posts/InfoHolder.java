/*
 * Pairs a contact info type key with its value, and maps the key to a localized label taken from
 * string resources.
 */
package com.pelsavik.optimum.android.helper.posts;

import android.content.res.Resources;

import com.pelsavik.optimum.android.R;

public class InfoHolder {

    private final String type;
    private final String value;

    public InfoHolder(String type, String value) {
        // Nulls become empty strings, so the switch in getType never receives null and getValue
        // never returns null.
        this.type = (type==null) ? "":type;
        this.value = (value==null) ? "":value;
    }

    /**
     * Each recognised key maps to one resource string; for example, googleplus reads
     * post_detail_info_google and address reads post_detail_info_indirizzo. Matching is
     * case-sensitive, and any other key, including the empty one, gives an empty label.
     */
    public String getType(Resources res) {
        String sType;
        switch(type) {
            case "phone":
                sType = res.getString(R.string.post_detail_info_phone);
                break;
            case "fax":
                sType = res.getString(R.string.post_detail_info_fax);
                break;
            case "cell":
                sType = res.getString(R.string.post_detail_info_cell);
                break;
            case "url":
                sType = res.getString(R.string.post_detail_info_url);
                break;
            case "facebook":
                sType = res.getString(R.string.post_detail_info_facebook);
                break;
            case "twitter":
                sType = res.getString(R.string.post_detail_info_twitter);
                break;
            case "googleplus":
                sType = res.getString(R.string.post_detail_info_google);
                break;
            case "pinterest":
                sType = res.getString(R.string.post_detail_info_pinterest);
                break;
            case "instagram":
                sType = res.getString(R.string.post_detail_info_instagram);
                break;
            case "linkedin":
                sType = res.getString(R.string.post_detail_info_linkedin);
                break;
            case "youtube":
                sType = res.getString(R.string.post_detail_info_youtube);
                break;
            case "vimeo":
                sType = res.getString(R.string.post_detail_info_vimeo);
                break;
            case "address":
                sType = res.getString(R.string.post_detail_info_indirizzo);
                break;
            case "email":
                sType = res.getString(R.string.post_detail_info_email);
                break;
            default:
                sType = "";
        }

        return sType;
    }

    public String getValue() {
        return value;
    }
}
