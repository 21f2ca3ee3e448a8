/*
 * Gson holder for a titolo, a titolo_it and an address, each defaulting to an empty string when
 * its key is missing. Fidelity nests one under its sede key.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

public class Sede {

    @SerializedName("titolo")
    private String titolo = "";

    @SerializedName("titolo_it")
    private String titoloIt = "";

    @SerializedName("address")
    private String address = "";

    public String getTitolo() {
        return titolo;
    }

    public String getTitoloIt() {
        return titoloIt;
    }

    public String getAddress() {
        return address;
    }
}
