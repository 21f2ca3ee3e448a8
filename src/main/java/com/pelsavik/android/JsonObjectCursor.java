/*
 * Exposes one JSONObject as a read-only, single-row Cursor whose columns are the object's
 * top-level keys. Column names are captured once in the constructor. Each typed getter maps an
 * index to a key and reads it with JSONObject's opt methods, so missing or mistyped values come
 * back as defaults instead of exceptions. Getters ignore the row position, which only the
 * navigation methods use.
 */
package com.pelsavik.android;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class JsonObjectCursor implements Cursor {
    private JSONObject json;
    /**
     * Row position: -1 means before the first row and getCount() means after the last;
     * moveToPosition clamps every move into that range.
     */
    private int position = -1;
    /**
     * Column index equals list index, in the order json.keys() yielded at construction; keys added
     * to the object later never become columns.
     */
    private ArrayList<String> columnNames;

    public JsonObjectCursor(JSONObject json){
        this.json = json;

        this.columnNames = new ArrayList<String>();
        // Copies the key names once so column indexes stay stable between calls.
        Iterator<String> fieldsIterator = this.json.keys();
        while(fieldsIterator.hasNext()){
            this.columnNames.add(fieldsIterator.next());
        }

    }

    @Override
    public int getCount() {
        return json == null ? 0 : 1;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean move(int offset) {
        // Relative move through moveToPosition, so it clamps the same way; from the initial -1,
        // move(1) reaches row 0.
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean retVal;
        // Assign, then clamp: with one row, moveToPosition(3) leaves position 1 (after last) and
        // moveToPosition(-5) leaves -1, both returning false.
        this.position = position;
        if(this.position < 0) {
            this.position = -1;
            retVal = false;
        }else if(this.position >= getCount()) {
            this.position = getCount();
            retVal = false;
        }else{
            retVal = true;
        }
        return retVal;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(this.position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(this.position - 1);
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        return position == getCount() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return position == getCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // indexOf compares names with equals and yields -1 for an unknown name, which
        // getColumnIndexOrThrow turns into an exception.
        return columnNames.indexOf(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int colIdx = getColumnIndex(columnName);
        if(colIdx < 0){
            throw(new IllegalArgumentException());
        }
        return colIdx;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // A bad index throws IndexOutOfBoundsException; every typed getter goes through here.
        return columnNames.get(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        String[] cols = new String[columnNames.size()];
        cols = columnNames.toArray(cols);
        return cols;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        String colName = getColumnName(columnIndex);
        // Only a nested JSON object yields bytes, its serialized text in the platform default
        // charset; strings, numbers and missing keys give null.
        JSONObject value = json.optJSONObject(colName);
        return value == null ? null : value.toString().getBytes();
    }

    @Nullable
    @Override
    public String getString(int columnIndex) {
        String colName = getColumnName(columnIndex);
        // optString converts numbers and booleans to their text, and a missing key gives an empty
        // string rather than null.
        return json.optString(colName);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

    }

    @Override
    public short getShort(int columnIndex) {
        // Narrowing keeps the low 16 bits: a stored 70000 comes back as 4464.
        Integer value = getInt(columnIndex);
        return value.shortValue();
    }

    @Override
    public int getInt(int columnIndex) {
        String colName = getColumnName(columnIndex);
        // optInt returns 0 for a missing or unparsable value and truncates fractions, so 3.9
        // becomes 3.
        return json.optInt(colName);
    }

    @Override
    public float getFloat(int columnIndex) {
        // A missing value is NaN from getDouble, so the float is NaN as well.
        Double value = getDouble(columnIndex);
        return value.floatValue();
    }

    @Override
    public long getLong(int columnIndex) {
        String colName = getColumnName(columnIndex);
        return json.optLong(colName);
    }

    @Override
    public double getDouble(int columnIndex) {
        String colName = getColumnName(columnIndex);
        // optDouble falls back to NaN, not 0, for a missing or unparsable value.
        return json.optDouble(colName);
    }

    @Override
    public boolean isNull(int columnIndex) {
        String colName = getColumnName(columnIndex);
        // An absent key and an explicit JSON null (JSONObject.NULL) both count as null.
        return json.isNull(colName);
    }

    @Override
    public int getType(int columnIndex) {
        String colName = getColumnName(columnIndex);
        // Booleans are classed as FIELD_TYPE_STRING, consistent with getString returning their
        // text.
        Object value = json.opt(colName);
        // Any value not matched here, such as a nested object, reports FIELD_TYPE_BLOB.
        return (
                value == null ? Cursor.FIELD_TYPE_NULL :
                (value instanceof Integer || value instanceof Long) ? Cursor.FIELD_TYPE_INTEGER :
                (value instanceof Float || value instanceof Double) ?  Cursor.FIELD_TYPE_FLOAT :
                (value instanceof String || value instanceof Boolean) ? Cursor.FIELD_TYPE_STRING :
                Cursor.FIELD_TYPE_BLOB
        );
    }

    @Override
    @Deprecated
    public void deactivate() {
        // Empty implementation
    }

    @Override
    @Deprecated
    public boolean requery() {
        // Empty implementation
        return false;
    }

    /**
     * No resources are held: close releases nothing, and isClosed keeps returning false.
     */
    @Override
    public void close() {
        // Empty implementation
    }

    @Override
    public boolean isClosed() {
        // Empty implementation
        return false;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Empty implementation
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // Empty implementation
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Empty implementation
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Empty implementation
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // Empty implementation
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public void setExtras(Bundle extras) {
        // Empty implementation
    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }
}
