package com.pelsavik.optimum.android.helper;

/**
 * One row of the admin list of sedi: a sede and how many fidelity cards belong to it. It is made
 * for the first card found, so the counter starts at 1.
 */
public class Sede {

    private final int id;
    private final String title;
    private final String address;
    private int counter = 1;

    public Sede(int id, String title, String address) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.address = address == null ? "" : address;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public int getCounter() {
        return counter;
    }

    public void incrementCounter() {
        counter++;
    }
}
