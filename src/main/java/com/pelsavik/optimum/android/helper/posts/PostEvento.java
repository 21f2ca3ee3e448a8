/*
 * Event post whose constructor builds a date label from da_data and a_data after Post has parsed
 * the JSON. It stores that label as detailSubtitle and joins it with the like count into
 * cardSubtitle. Events sort by start date, or by end date when there is no start. The
 * notify-the-day-before flag and the notification intent id are plain state set from outside,
 * defaulting to false and -1.
 */
package com.pelsavik.optimum.android.helper.posts;

import android.content.res.Resources;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class PostEvento extends Post {

    private boolean toBeNotifiedTheDayBefore = false;
    private int intentId = -1;

    protected PostEvento(JSONObject json) {
        super(json);

        ArrayList<String> subParts = new ArrayList<>();

        if (daData != null || aData != null) {

            String da_dateStr = null;
            if (daData != null)
                da_dateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(daData);

            String a_dateStr = null;
            if (aData != null)
                a_dateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(aData);

            // A single date is used when only one end is set, or when both ends format to the same
            // short date, for example the same day at different hours. Otherwise the localized
            // from_to_format string receives the start date, then the end date.
            if(da_dateStr != null && a_dateStr == null)
                subParts.add(da_dateStr);
            else if(da_dateStr == null && a_dateStr != null)
                subParts.add(a_dateStr);
            else if(da_dateStr.equals(a_dateStr))
                subParts.add(da_dateStr);
            else if(da_dateStr != null && a_dateStr!= null){
                Resources resources = OptimumApplication.getInstance().getResources();
                String format = resources.getString(R.string.from_to_format);
                subParts.add(String.format(format, da_dateStr, a_dateStr));
            }
        }

        if (!subParts.isEmpty())
            this.detailSubtitle = subParts.get(0);

        // For example, a one-day event with 3 likes gives "<date> • 3 likes"; an event with no
        // dates gives just "3 likes".
        subParts.add(String.format("%d likes", likeCount));

        cardSubtitle = "";
        for (int i = 0; i < subParts.size(); i++) {
            String s = subParts.get(i);
            if (i > 0)
                cardSubtitle += " \u2022 ";

            cardSubtitle += s;
        }
    }

    @Override
    public Date getDateToCompare() {
        return daData != null ? daData : aData;
    }

    public boolean hasToBeNotifiedTheDayBefore(){
        return toBeNotifiedTheDayBefore;
    }

    public int getNotificationIntentId(){
        return intentId;
    }

    public void setToBeNotifiedTheDayBefore(boolean toBeNotifiedTheDayBefore){
        this.toBeNotifiedTheDayBefore = toBeNotifiedTheDayBefore;
    }

    public void setNotificationIntentId(int intentId){
        this.intentId = intentId;
    }
}
