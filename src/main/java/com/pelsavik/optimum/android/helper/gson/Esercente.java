/*
 * Gson-mapped record holding an integer id and a ragione_sociale string. A missing id stays -1 and
 * a missing name stays empty.
 */
package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

public class Esercente {
    @SerializedName("esercente_id")
    private int esercenteId = -1;

    @SerializedName("ragione_sociale")
    private String ragioneSociale = "";

    public int getEsercenteId() {
        return esercenteId;
    }

    public String getRagioneSociale() {
        return ragioneSociale;
    }
}
