package com.pelsavik.optimum.android.helper.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a subscriber as nested in fidelity cards and operations. Missing strings stay
 * empty; a missing image or esercente stays null.
 */
public class Subscriber {

    @SerializedName("name")
    private String name = "";

    @SerializedName("surname")
    private String surname = "";

    @SerializedName("email")
    private String email = "";

    @SerializedName("image")
    private Image image = null;

    @SerializedName("esercente")
    private Esercente esercente = null;

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public Image getImage() {
        return image;
    }

    public Esercente getEsercente() {
        return esercente;
    }
}
