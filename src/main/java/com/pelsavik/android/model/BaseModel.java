/*
 * Copies the current row of a database cursor into a ContentValues and a parallel map of strings,
 * keeping only the columns the subclass lists in getColumns. Null and text values go through
 * addContentValue, which also fills the string map, while floats and integers are written to both
 * stores directly. The getters hand out copies. Equality and hashing depend only on the runtime
 * class and getKey, so models with the same key count as duplicates in sets and maps.
 */
package com.pelsavik.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseModel {

    public abstract String getKey();

    public abstract ArrayList<Column> getColumns();

    protected ContentValues content;
    protected HashMap<String,String> map;

    /**
     * Only columns present in both the cursor and getColumns are read, from whatever row the
     * cursor is on. getColumns runs here, before subclass field initializers, so it must not
     * depend on subclass instance fields.
     */
    public BaseModel(Cursor dbCursor) {
        content = new ContentValues();
        map = new HashMap<String, String>();

        String[] columnNames = dbCursor.getColumnNames();

        ArrayList<String> definedColumnNames = new ArrayList<String>();
        for (Column column : getColumns())
            definedColumnNames.add(column.getName());

        for (String colName : columnNames) {
            if (definedColumnNames.contains(colName)) {
                int colIndex = dbCursor.getColumnIndex(colName);
                if (colIndex >= 0) {
                    int colType = dbCursor.getType(colIndex);

                    if (colType == Cursor.FIELD_TYPE_NULL) {
                        // The Object cast picks the overload that handles null; an uncast null
                        // would bind to the more specific byte[] overload.
                        addContentValue(colName, (Object)null);
                    } else if (colType == Cursor.FIELD_TYPE_BLOB) {
                        byte[] value = dbCursor.getBlob(colIndex);
                        addContentValue(colName, value);
                    } else if (colType == Cursor.FIELD_TYPE_FLOAT) {
                        double value = dbCursor.getDouble(colIndex);
                        content.put(colName, value);
                        map.put(colName, String.valueOf(value));
                    } else if (colType == Cursor.FIELD_TYPE_INTEGER) {
                        long value = dbCursor.getLong(colIndex);
                        content.put(colName, value);
                        map.put(colName, String.valueOf(value));
                    } else if (colType == Cursor.FIELD_TYPE_STRING) {
                        String value = dbCursor.getString(colIndex);
                        // There is no String overload, so this call goes to the Object overload
                        // and takes its String branch.
                        addContentValue(colName, value);
                    }
                }
            }
        }
    }

    /**
     * Handles only null and String; values of any other type are silently dropped from both
     * stores.
     */
    protected void addContentValue(String colName, Object value) {
        if (value == null) {
            content.putNull(colName);
            map.put(colName, null);
        } else if (value instanceof String) {
            content.put(colName, (String)value);
            map.put(colName, String.valueOf(value));
        }
    }

    protected void addContentValue(String colName, byte[] value) {
        content.put(colName, value);
        map.put(colName, String.valueOf(value));
    }

    protected void addContentValue(String colName, float value) {
        content.put(colName, value);
        map.put(colName, String.valueOf(value));
    }

    protected void addContentValue(String colName, int value) {
        content.put(colName, value);
        map.put(colName, String.valueOf(value));
    }

    /**
     * Both getters return copies, so callers cannot change the model's stored values through them.
     */
    public ContentValues getContentValues() {
        return new ContentValues(content);
    }

    public HashMap<String,String> getMap() {
        return new HashMap<String, String>(map);
    }

    /**
     * Two models are equal when they have the same runtime class and equal keys. getKey must not
     * return null on this model.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || ! this.getClass().equals(o.getClass())) {
            return false;
        } else {
            BaseModel model = (BaseModel) o;
            return this.getKey().equals(model.getKey());
        }
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

}
