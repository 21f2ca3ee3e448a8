/*
 * Models one product feature parsed from a JSON object: id, name, title, type and, for enum
 * features, a value-to-label map plus a copy ordered by label. The constructor parses at once, so
 * all fields are set at construction. Titles and labels fall back from the plain key to "_en" and
 * then "_it" while the text is blank or the literal "null". getValues asks the application's
 * ecommerce manager, by feature name, which of the two maps to return.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import com.pelsavik.optimum.android.OptimumApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feature {

    public enum Types {
        TEXT, ENUM, FLOAT, INT, BOOL;

        private String strValue;

        static {
            TEXT.strValue = "text";
            ENUM.strValue = "enum";
            FLOAT.strValue = "float";
            INT.strValue = "int";
            BOOL.strValue = "bool";
        }

        /**
         * Exact, case-sensitive match on the JSON string; an unknown, empty or differently cased
         * value such as "Int" falls back to TEXT.
         */
        public static Types decideType(String value) {
            for (Types type : values()) {
                if (type.strValue.equals(value)) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    private Types type;
    private Integer featureId;
    private String name;
    private String title;
    /**
     * Enum value to label, in the order the JSON gives them; filled only for ENUM features.
     */
    private LinkedHashMap<String, String> values = new LinkedHashMap<>();
    /**
     * Same entries as values, re-ordered by label.
     */
    private LinkedHashMap<String, String> alphabeticallySortedValues = new LinkedHashMap<>();
    private String defaultValue = null;
    private String defaultLabel = null;

    private JSONObject json;

    /* CONSTRUCTOR */

    public Feature(JSONObject feature) {
        this.json = feature;
        parse();
    }

    /**
     * An element that is not an object makes getJSONObject throw, and the empty catch skips it, so
     * the list can be shorter than the array.
     */
    public static List<Feature> fromJSONArray(JSONArray features) {
        ArrayList<Feature> retVal = new ArrayList<>();
        for (int i = 0; i < features.length(); ++i) {
            try {
                JSONObject jsonObject = features.getJSONObject(i);
                if (jsonObject != null)
                    retVal.add(new Feature(jsonObject));
            } catch (JSONException e) {
            }
        }
        return retVal;
    }

    /* PARSING */

    private void parse() {
        // A missing or negative feature_id becomes null, which equals() still compares.
        featureId = json.optInt("feature_id", -1);
        if (featureId < 0) {
            featureId = null;
        }

        name = json.optString("name");
        title = json.optString("title", "");
        // Whitespace-only text or "null" counts as missing; e.g. "  " moves on to title_en, then
        // title_it, whose result is kept even if empty.
        if (title.replaceAll("\\s","").isEmpty() || title.equalsIgnoreCase("null")) {
            title = json.optString("title_en", "");
        }
        if (title.replaceAll("\\s","").isEmpty() || title.equalsIgnoreCase("null")) {
            title = json.optString("title_it", "");
        }
        type = Types.decideType(json.optString("type", ""));

        if (type == Types.ENUM)
            parseValues(json);

        defaultValue = json.optString("default_value");
        // The fallback here is null, so defaultLabel stays null when none of the three keys holds
        // text.
        defaultLabel = json.optString("default_label", null);
        if (defaultLabel == null || (defaultLabel != null && (defaultLabel.replaceAll("\\s","").isEmpty() || defaultLabel.equalsIgnoreCase("null")))) {
            defaultLabel = json.optString("default_label_en", null);
        }
        if (defaultLabel == null || (defaultLabel != null && (defaultLabel.replaceAll("\\s","").isEmpty() || defaultLabel.equalsIgnoreCase("null")))) {
            defaultLabel = json.optString("default_label_it", null);
        }
    }

    private void parseValues(JSONObject feature) {
        values = new LinkedHashMap<>();
        // A JSON object under "enums", "enums_en" or "enums_it" takes precedence; only when none
        // exists are the "||"-delimited enum_values and enum_labels strings used.
        JSONObject enums = feature.optJSONObject("enums");
        if (enums == null) { enums = feature.optJSONObject("enums_en"); }
        if (enums == null) { enums = feature.optJSONObject("enums_it"); }
        if (enums == null) {
            String enumValues = feature.optString("enum_values", "");
            // Strips outer pipes so "||a||b||" becomes "a||b" before splitting on the literal
            // "||".
            enumValues = StringUtils.strip(enumValues, "|");
            String enumLabels = feature.optString("enum_labels", "");
            if (enumLabels.replaceAll("\\s","").isEmpty() || enumLabels.equalsIgnoreCase("null")) {
                enumLabels = feature.optString("enum_labels_en", "");
            }
            if (enumLabels.replaceAll("\\s","").isEmpty() || enumLabels.equalsIgnoreCase("null")) {
                enumLabels = feature.optString("enum_labels_it", "");
            }
            enumLabels = StringUtils.strip(enumLabels, "|");
            String[] values = enumValues.split(Pattern.quote("||"));
            String[] labels = enumLabels.split(Pattern.quote("||"));
            // Values and labels pair by index; a value without a label uses itself, e.g. "a||b"
            // with "A" gives a→A, b→b. An empty enum_values yields one entry with an empty key,
            // and a repeated value keeps its first position with the later label.
            for (int i = 0; i < values.length; ++i) {
                String theValue = values[i];
                String theLabel = theValue;
                if (labels.length > i)  {
                    theLabel = labels[i];
                }
                this.values.put(theValue, theLabel);
            }
        } else {

            Iterator<String> keys = enums.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                this.values.put(next, enums.optString(next));
            }
        }

        alphabeticallySortedValues = createSortedMap(this.values);
    }

    /* GETTERS */

    public Types getType() {
        return type;
    }

    public String getTitle() { return title; }

    public String getName() { return name; }

    public HashMap<String, String> getValues() {
        if (OptimumApplication.getInstance().getEcommerceManager().usesSortedFeatureValues(name)) {
            return alphabeticallySortedValues;
        }
        return values;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Feature)) {
            return false;
        }
        Integer otherId = ((Feature) o).getFeatureId();
        return getFeatureId() == null ? otherId == null : getFeatureId().equals(otherId);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Reads values directly, so the sorting choice does not matter. ENUM returns a non-empty
     * mapped label; TEXT returns defaultLabel only when value equals defaultValue; otherwise value
     * comes back unchanged.
     */
    public String getTranslatedValue(String value) {
        if (Types.ENUM == getType()) {
            String retVal = values.get(value);
            if (retVal != null && !retVal.isEmpty()) {
                return retVal;
            }
        } else if (Types.TEXT == getType()) {
            if (defaultValue != null && defaultValue.equals(value)) {
                if (defaultLabel != null && !defaultLabel.isEmpty()) {
                    return defaultLabel;
                }
            }
        }

        return value;
    }

    /**
     * Orders entries by label compared in lower case, so "apple" precedes "Banana".
     */
    private LinkedHashMap<String, String> createSortedMap(HashMap<String, String> theMap) {
        List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String> >(theMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return (lhs.getValue().toLowerCase()).compareTo((rhs.getValue()).toLowerCase());
            }
        });

        LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    public Integer getFeatureId() {
        return featureId;
    }
}
