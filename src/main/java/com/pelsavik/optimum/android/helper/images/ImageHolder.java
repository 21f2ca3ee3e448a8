/*
 * Builds an image entry, either from a JSON item or from explicit values, keeping an order index,
 * a cleaned title, a base URL and a cache-busting token taken from update timestamps. Both paths
 * go through init, which strips short codes from the title and keeps the later of two timestamps.
 * init then removes spaces, dashes and colons from that timestamp to form the token. The getUrl
 * variants append a size suffix and the token as a _dc query parameter. getJson writes the state
 * back out as JSON.
 */
package com.pelsavik.optimum.android.helper.images;

import android.util.Log;

import com.pelsavik.android.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageHolder {
    private Integer ordinamento;
    private String titolo;
    private String baseUrl;
    private String updated;
    private String galleryTitle;

    public ImageHolder(JSONObject item) {
        this(item, 0, "");
    }

    public ImageHolder(JSONObject item, int ordinamento, String galleryTitle) {

        // The item's own ordinamento wins, and the argument is used only when the key is absent.
        ordinamento = item.optInt("ordinamento", ordinamento);

        // The title falls back from titolo to titolo_en to titolo_it, taking the first non-empty
        // value.
        String titolo = item.optString("titolo", "");
        if (titolo.isEmpty())
            titolo = item.optString("titolo_en", "");
        if (titolo.isEmpty())
            titolo = item.optString("titolo_it", "");

        String updated = item.optString("updated", "1");
        // imageUrl stays null when the item has no image object.
        String imageUrl = null;
        String itemUpdated = "1";

        JSONObject image = item.optJSONObject("image");
        if (image != null) {
            imageUrl = image.optString("url", "");

            itemUpdated = image.optString("updated", "1");
        }

        // The item's updated value is passed as init's itemUpdated, and the image's updated value
        // is passed as mainUpdated. init keeps whichever of the two is greater.
        init(ordinamento, titolo, imageUrl, updated, itemUpdated, galleryTitle);
    }

    /**
     * Writes the already-flattened token under both updated keys, so a holder rebuilt from this
     * JSON gets the same token. galleryTitle is not written.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ordinamento", ordinamento);
            json.put("titolo", titolo);

            json.put("updated", updated);

            JSONObject image = new JSONObject();
            image.put("url", baseUrl);
            image.put("updated", updated);
            json.put("image", image);
        }
        catch (JSONException e) {
            // On failure, the fields put before the exception are still returned.
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        return json;
    }

    public ImageHolder(int ordinamento, String titolo, String baseUrl, String itemUpdated, String mainUpdated, String galleryTitle) {
        init(ordinamento, titolo, baseUrl, itemUpdated, mainUpdated, galleryTitle);
    }

    private void init(int ordinamento, String titolo, String baseUrl, String itemUpdated, String mainUpdated, String galleryTitle) {
        this.ordinamento = ordinamento;
        this.titolo = StringUtils.stripShortCodes(titolo);

        this.galleryTitle = galleryTitle;

        // Keeps the larger timestamp by string order, not by date. A default "1" therefore loses to
        // any value starting with a higher digit.
        String lastUpdated = itemUpdated;
        if (mainUpdated.compareTo(itemUpdated) > 0)
            lastUpdated = mainUpdated;

        // Flattening turns a value such as "12-34 56:78" into "12345678", which is then used as
        // the _dc token.
        String tmpLast = lastUpdated.replaceAll(" ", "");
        tmpLast = tmpLast.replaceAll("-", "");
        tmpLast = tmpLast.replaceAll(":", "");
        updated = tmpLast;

        this.baseUrl = baseUrl;
    }

    public Integer getOrdinamento() {
        return ordinamento;
    }

    public String getTitolo() {
        return titolo;
    }

    /**
     * The suffix is appended directly after baseUrl with no separator. For example, baseUrl
     * "a/b_", suffix "X72.png" and token "123" give "a/b_X72.png?_dc=123".
     */
    public String getUrl(String suffix) {
        return baseUrl + suffix + "?_dc=" + updated;
    }

    public String getUrl() {
        return getUrl("768X@2x.jpg");
    }

    public String getGalleryTitle() {
        return galleryTitle;
    }

    public String getUrlForSmallPng() {
        return getUrl("X72.png");
    }

    public String getUrlForLargePng() {
        return getUrl("720X.png");
    }
}
