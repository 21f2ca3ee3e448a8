package com.pelsavik.android.model;

/**
 * One database column a model reads from its cursor, identified by its name.
 */
public class Column {
    private final String name;

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
