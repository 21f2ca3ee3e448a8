/*
 * Tiered shipping price table mapping order-total thresholds to costs, built from a JSON object
 * whose keys are numbers and whose values are costs. getCost picks the cost of the largest
 * threshold that does not exceed the order total.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class CountryShippingInfo {
    private HashMap<Float, Float> costs;

    public CountryShippingInfo(HashMap<Float, Float> costs) {
        this.costs = costs;
        if (this.costs == null) this.costs = new HashMap<>();
    }

    public CountryShippingInfo(JSONObject data) {
        this(new HashMap<Float, Float>());

        if (data == null) return;
        Iterator<String> keys = data.keys();
        if (keys == null) return;

        while (keys.hasNext()) {
            String rawMax = keys.next();
            // Keys that do not parse as a float are skipped.
            if (rawMax == null) continue;

            Float max = null;
            try { max = Float.parseFloat(rawMax); }
            catch (NumberFormatException ex) {}
            if (max == null) continue;

            // optDouble gives NaN, not null, for a missing or non-numeric value, so such an entry
            // is stored as NaN.
            Double cost = data.optDouble(rawMax);
            if (cost == null) continue;

            costs.put(max, cost.floatValue());
        }

    }

    /**
     * Walks the thresholds in ascending order and keeps the last one that is not above the total.
     * With {0:5, 50:3, 100:0}, a total of 70 gives 3 and a total of exactly 100 gives 0. A total
     * below every threshold, or an empty table, gives -1.
     */
    public Float getCost(Float totOrdini) {
        ArrayList<Float> keys = new ArrayList<>();
        for (Float k : this.costs.keySet()) {
            keys.add(k);
        }

        Collections.sort(keys);
        Float cost = -1.f;
        for (Float max : keys) {
            if (max > totOrdini) break;
            cost = this.costs.get(max);
        }

        return cost;
    }
}
