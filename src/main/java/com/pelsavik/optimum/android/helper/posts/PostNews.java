/*
 * News post that uses the publication date (data_pubblicazione) for sorting and as detailSubtitle.
 * Its cardSubtitle is that short date and the like count joined by a bullet, or the like count
 * alone when there is no date.
 */
package com.pelsavik.optimum.android.helper.posts;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class PostNews extends Post {

    protected PostNews(JSONObject json) {
        super(json);

        ArrayList<String> cardSubtitles = new ArrayList<>();

        if (dataPubblicazione != null) {
            cardSubtitles.add(DateFormat.getDateInstance(DateFormat.SHORT).format(dataPubblicazione));

            this.detailSubtitle = cardSubtitles.get(0);
        }

        cardSubtitles.add(String.format("%d likes", likeCount));

        cardSubtitle = "";
        for (int i = 0; i < cardSubtitles.size(); i++) {
            String s = cardSubtitles.get(i);
            if (i > 0)
                cardSubtitle += " \u2022 ";

            cardSubtitle += s;
        }
    }

    @Override
    public Date getDateToCompare() {
        return dataPubblicazione;
    }
}
