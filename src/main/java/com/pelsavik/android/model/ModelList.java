/*
 * A list of models that adds key lookup and export to a list of maps, one map copy per model in
 * list order.
 */
package com.pelsavik.android.model;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelList<T extends BaseModel> extends ArrayList<T> {

    public ArrayList<HashMap<String,String>> getMapList() {
        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String, String>>();
        for (T model : this) {
            list.add(model.getMap());
        }
        return list;
    }

    /**
     * Scans in order and returns the first model whose key equals key, or null when none matches.
     */
    public T getByKey(String key) {
        T result = null;

        for (T model : this) {
            if (model.getKey().equals(key)) {
                result = model;
                break;
            }
        }

        return result;
    }

}
