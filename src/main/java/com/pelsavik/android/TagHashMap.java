/*
 * String-to-String HashMap carrying one extra tag of type T, null until setTag.
 */
package com.pelsavik.android;

import java.util.HashMap;

public class TagHashMap<T> extends HashMap<String, String> {
    private T tag;

    public void setTag(T object){
        tag = object;
    }

    public T getTag(){
        return tag;
    }
}
