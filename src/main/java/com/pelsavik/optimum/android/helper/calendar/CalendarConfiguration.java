/*
 * Builds a calendar's settings from a JSON object whose "payload" field holds a second JSON
 * document as a string. From that document it reads the header and highlighted-day colors,
 * normalised to "#..." form, a flag for private event creation, and one CalendarMonthConfiguration
 * per entry of "months". The two events URLs come from the application's proxy and string
 * resources, not from the JSON. Callers read the result through getters, and the private URL can
 * carry the logged-in subscriber's id as a query parameter.
 */
package com.pelsavik.optimum.android.helper.calendar;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarConfiguration {

    private String publicEventsUrl;
    private String privateEventsUrl;
    private String headerColor;
    private String headerTextColor;
    private String highlightedDayBgColor;
    private boolean allowsPrivateEventsCreation;
    private ArrayList<CalendarMonthConfiguration> months = new ArrayList<>();

    public CalendarConfiguration(JSONObject json) {

        // Both URLs are set before the try, so they are present even when the payload fails to
        // parse.
        publicEventsUrl = OptimumApplication.getInstance().getOptimumProxy().getEventsUrl();
        privateEventsUrl = OptimumApplication.getInstance().getString(R.string.calendar_private_events_url);

        try {
            // If "payload" is missing or is not valid JSON text, this throws JSONException, and
            // the object keeps null colors, a false flag and no months.
            JSONObject payload = new JSONObject(json.optString("payload"));

            headerColor = validateColor(payload.optString("headerBgColor"));
            headerTextColor = validateColor(payload.optString("headerTextColor"));
            highlightedDayBgColor = validateColor(payload.optString("highlightedBgColor"));
            // Only the integer 1 enables creation; a missing key reads as 0 and gives false.
            allowsPrivateEventsCreation = payload.optInt("allowsPrivateEventsCreation") == 1;
            // This local shadows the field, so the field is reached through this.months below.
            JSONArray months = payload.optJSONArray("months");

            if (months != null) {
                for (int i = 0; i < months.length(); i++) {
                    // optJSONObject gives null for a non-object entry, and
                    // CalendarMonthConfiguration turns null into an empty month, so the list keeps
                    // one entry per array slot.
                    CalendarMonthConfiguration month = new CalendarMonthConfiguration(months.optJSONObject(i));
                    this.months.add(month);
                }
            }

        } catch (JSONException e) {
            // The exception is only logged: values assigned before the failure stay, and the rest
            // keep their defaults.
            e.printStackTrace();
        }
    }

    /**
     * Normalises a color to a leading '#': "0xFF0000" becomes "#FF0000", "#00FF00" is returned
     * unchanged, "FF0000" becomes "#FF0000", and null or a string shorter than two characters
     * gives null, which covers a missing key.
     */
    private String validateColor(String color) {
        if (color == null || color.length() < 2) {
            return null;
        }
        if (color.substring(0,2).equalsIgnoreCase("0x")) {
            return String.format("#%1$s", color.substring(2));
        }
        else if (color.substring(0,1).equalsIgnoreCase("#")) {
            return color;
        }
        else {
            return String.format("#%1$s", color);
        }
    }

    public String getPublicEventsUrl() {
        return publicEventsUrl;
    }

    public String getPrivateEventsUrl() { return privateEventsUrl; }

    /**
     * When no subscriber is logged in this returns the plain URL; otherwise it gives
     * "<url>?id_subscriber=<id>", for example id 42 gives "<url>?id_subscriber=42".
     */
    public String getPrivateEventsUrlWithSubscriberId() {
        String subscriberPrivateEventsUrl = privateEventsUrl;

        if (Subscriber.getInstance().isLogged()) {
            subscriberPrivateEventsUrl = String.format("%1$s?id_subscriber=%2$s", privateEventsUrl, Subscriber.getInstance().getId());
        }

        return subscriberPrivateEventsUrl;
    }

    public String getHeaderColor() {
        return headerColor;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public String getHighlightedDayBgColor() {
        return highlightedDayBgColor;
    }

    public boolean isAllowsPrivateEventsCreation() {
        return allowsPrivateEventsCreation;
    }

    public ArrayList<CalendarMonthConfiguration> getMonths() {
        return months;
    }
}
