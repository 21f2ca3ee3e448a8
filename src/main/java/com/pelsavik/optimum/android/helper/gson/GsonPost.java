/*
 * Gson data holder for a post with plain string fields and an image list. It also provides a
 * shared comparator that sorts posts by their displayed title.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.List;

public class GsonPost {
    @SerializedName("tipologia")
    private String tipologia = "";

    @SerializedName("categoria")
    private String categoria = "";

    @SerializedName("titolo")
    private String titolo = "";

    @SerializedName("titolo_it")
    private String titoloIt = "";

    @SerializedName("descrizione")
    private String descrizione = "";

    @SerializedName("descrizione_it")
    private String descrizioneIt = "";

    @SerializedName("address")
    private String address = "";

    @SerializedName("price")
    private String price = "";

    /**
     * Maps the image_a key and stays null when the key is absent.
     */
    @SerializedName("image_a")
    private List<Image> image = null;

    public String getTipologia() {
        return tipologia;
    }

    public String getCategoria() {
        return categoria;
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

    public String getAddress() {
        return address;
    }

    public String getPrice() {
        return price;
    }

    public List<Image> getImage() {
        return image;
    }

    /**
     * Compares case-insensitively on titolo, using titolo_it when titolo is empty. For example, a
     * post titled "beta" and one with an empty titolo and titolo_it "Alfa" compare as "beta"
     * against "alfa", so the second sorts first. Both chosen titles must be non-null.
     */
    public static Comparator<GsonPost> COMPARE_BY_NAME = new Comparator<GsonPost>() {
        public int compare(GsonPost one, GsonPost other) {
            String oneName = one.getTitolo();
            if (oneName.isEmpty())
                oneName = one.getTitoloIt();

            String otherName = other.getTitolo();
            if (otherName.isEmpty())
                otherName = other.getTitoloIt();

            return oneName.toLowerCase().compareTo(otherName.toLowerCase());
        }
    };

}
