/*
 * Pairs display text with an arbitrary value; ArrayAdapter renders items via toString, which
 * returns the text, and getValue gives the selected value.
 */
package com.pelsavik.android;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpinnerItemValue {
    private String text;
    private Object value;

    public SpinnerItemValue(String text, Object value){
        this.text = text;
        this.value = value;
    }
    @Override public String toString(){ return text; }
    public Object getValue(){ return value; }

    @Override public boolean equals(Object o){
        boolean retVal = false;
        if( o instanceof SpinnerItemValue){
            SpinnerItemValue oth = (SpinnerItemValue)o;
            // Needs equal text and values, with this item's text and value non-null; an item
            // holding a null in either never equals anything, even itself.
            return (
                    this.text != null &&
                    this.getValue() != null &&
                    this.text.equals(oth.text) &&
                    this.getValue().equals(oth.getValue())
            );
        }
        return retVal;
    }

    public static ArrayAdapter<SpinnerItemValue> buildAdapter(Context context, List<SpinnerItemValue> values){
        return buildAdapter(context, values, android.R.layout.simple_spinner_item);
    }
    public static ArrayAdapter<SpinnerItemValue> buildAdapter(Context context, List<SpinnerItemValue> values, int itemLayout){
        // Adapter add and remove calls then change this copy, not the caller's list.
        ArrayList<SpinnerItemValue> strings = new ArrayList<SpinnerItemValue>(values);
        final ArrayAdapter<SpinnerItemValue> adapter = new ArrayAdapter<SpinnerItemValue>(context, itemLayout, strings);
        // Dropdown rows always use the platform layout, whatever itemLayout is.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
