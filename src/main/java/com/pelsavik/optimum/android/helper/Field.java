package com.pelsavik.optimum.android.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of a form (signup, profile edit).
 *
 * The server sends a registration form as JSON; each field object has these keys:
 * <ul>
 * <li>{@code type}: one of text, email, password, number, date, select, multiselect, checkbox,
 * image;</li>
 * <li>{@code label}: the text shown to the user;</li>
 * <li>{@code name}: the key under which the value is sent (see {@link #getFieldName()});</li>
 * <li>{@code nullable}: 1 when the field may stay empty, 0 when it is required;</li>
 * <li>{@code values}: for select and multiselect, the choices as {@code [{"value": ..., "label": ...}]}.</li>
 * </ul>
 * {@link #fromJson(JSONObject)} reads such an object.
 *
 * The choices are kept as two parallel lists: {@link #getSelectValues()} holds what is sent,
 * {@link #getValues()} the label shown at the same index.
 *
 * The current value is whatever the form holds for the field: the screen that shows the field
 * stores it with {@link #setCurrentValue(Object)} (a String for text-like fields, date and select;
 * for multiselect the chosen values as a JSON array string; for image the Base64 JPEG) and
 * {@link #getCurrentValue()} reads it back; it is null until set.
 */
public class Field {

    private final String type;
    private final String label;
    private final String fieldName;
    private final boolean nullable;
    private final List<String> selectValues = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private Object currentValue;

    public Field(String type, String label, String fieldName, boolean nullable) {
        this.type = type;
        this.label = label;
        this.fieldName = fieldName;
        this.nullable = nullable;
    }

    /**
     * Builds a field from one field object of the server's form (keys described above). A missing
     * type is read as "text", a missing label as the name; nullable is true only for 1 (or true).
     * Choices without a value are skipped; a choice without a label shows its value.
     */
    public static Field fromJson(JSONObject json) {
        String name = json.optString("name", "");
        Object nullableJson = json.opt("nullable");
        boolean nullable = nullableJson instanceof Boolean ? (Boolean) nullableJson : json.optInt("nullable", 0) == 1;
        Field field = new Field(json.optString("type", "text"), json.optString("label", name), name, nullable);
        JSONArray choices = json.optJSONArray("values");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (choice == null || choice.optString("value", "").isEmpty()) {
                    continue;
                }
                String value = choice.optString("value");
                field.selectValues.add(value);
                field.values.add(choice.optString("label", value));
            }
        }
        return field;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * The values to send, one per choice.
     */
    public List<String> getSelectValues() {
        return selectValues;
    }

    /**
     * The labels to show, at the same indexes as {@link #getSelectValues()}.
     */
    public List<String> getValues() {
        return values;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}
