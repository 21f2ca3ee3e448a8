/*
 * Turns a generic post into a located business entry. The constructor copies the title and address
 * into the header and card fields, moves the logo into the header logo, and joins the
 * "tipoattivita" tag values into a sub-category. Getters expose a Location built from the post's
 * position, and the shop configuration in the payload, with empty defaults when parts are absent.
 */
package com.pelsavik.optimum.android.helper.posts;

import android.location.Location;
import android.text.TextUtils;

import com.pelsavik.optimum.android.helper.DistanceSorter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostSede extends PostScheda implements DistanceSorter.ILocatable {

    private String sottoCategoria;

    protected PostSede(JSONObject json) {
        super(json);
        headerTitle = title;

        detailTitle = "";

        headerSubtitle = address;


        headerLogo = logo;
        // The logo is cleared after moving it to headerLogo, so it is only available as the header
        // logo.
        logo = null;

        HashMap<String, ArrayList<String>> tags = parseStrField(rawTags);
        // Multiple values are joined with ", "; without the tag the sub-category stays null.
        if(tags.containsKey("tipoattivita")) {
            sottoCategoria = TextUtils.join(", ", tags.get("tipoattivita"));
        }

        cardSubtitle = address;
    }

    /**
     * Name comparison uses the header title.
     */
    @Override
    public String getNameToCompare() {
        return headerTitle;
    }

    public String getSottoCategoria() {
        return sottoCategoria;
    }

    @Override
    public Location getLocation() {
        Location location = null;
        // Returns null when the post has no position; the provider string only labels the
        // Location.
        if (getPosition() != null) {
            location = new Location("reverseGeocoded");
            location.setLatitude(getPosition().getLatLng().latitude);
            location.setLongitude(getPosition().getLatLng().longitude);
        }
        return location;
    }

    /**
     * Both a missing shopConfiguration and a missing shippingMethods give an empty array rather
     * than null.
     */
    public JSONArray getShippingMethods() {
        JSONObject shopConfiguration = getPayload().optJSONObject("shopConfiguration");
        if(shopConfiguration == null) {
            return new JSONArray();
        }

        JSONArray shippingMethods = shopConfiguration.optJSONArray("shippingMethods");
        if(shippingMethods == null) {
            return new JSONArray();
        }

        return shippingMethods;
    }

    /**
     * Same fallback as getShippingMethods, for the paymentMethods entry.
     */
    public JSONArray getPaymentMethods() {
        JSONObject shopConfiguration = getPayload().optJSONObject("shopConfiguration");
        if(shopConfiguration == null) {
            return new JSONArray();
        }

        JSONArray paymentMethods = shopConfiguration.optJSONArray("paymentMethods");
        if(paymentMethods == null) {
            return new JSONArray();
        }

        return paymentMethods;
    }

    /**
     * Returns an empty string when the configuration or its termsofservice entry is missing.
     */
    public String getTermOfService() {
        JSONObject shopConfiguration = getPayload().optJSONObject("shopConfiguration");
        if(shopConfiguration == null) {
            return "";
        }

        return shopConfiguration.optString("termsofservice", "");
    }
}
