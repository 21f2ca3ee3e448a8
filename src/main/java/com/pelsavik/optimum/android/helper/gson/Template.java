/*
 * Gson holder for a template record with a title and a description, each in two variants, plus a
 * payload string, a this_url link and front and back image lists. Strings default to empty. Both
 * image lists stay null when their keys are absent, so callers must check them.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Template {

    /**
     * payload stays a raw string, and this class never parses any structure inside it.
     */
    @SerializedName("payload")
    private String payload = "";

    @SerializedName("titolo")
    private String titolo = "";

    @SerializedName("titolo_it")
    private String titoloIt = "";

    @SerializedName("descrizione")
    private String descrizione = "";

    @SerializedName("descrizione_it")
    private String descrizioneIt = "";

    @SerializedName("this_url")
    private String thisUrl = "";

    /**
     * image_a maps to frontImage and image_b maps to backImage.
     */
    @SerializedName("image_a")
    private List<Image> frontImage = null;

    @SerializedName("image_b")
    private List<Image> backImage = null;

    public String getPayload() {
        return payload;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getTitoloIt() {
        return titoloIt;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizioneIt() {
        return descrizioneIt;
    }

    public String getThisUrl() {
        return thisUrl;
    }

    public List<Image> getFrontImage() {
        return frontImage;
    }

    public List<Image> getBackImage() {
        return backImage;
    }
}
