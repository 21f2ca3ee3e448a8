/*
 * Shows a dialog with one checkbox row per selectable value of a Field and reports the checked
 * values when it closes. The factory sets the field, the preselected values parsed from a JSON
 * array string, and the callback, all before the fragment is shown. Once the view exists, rows are
 * built from the field and each checkbox is mapped to its value. On dismissal that map is scanned
 * for checked boxes to build the list passed to the callback.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiSelectDialogFragment extends DialogFragment {

    private Field field;
    private Callback<ArrayList<String>> callback;

    private ViewGroup multiSelectContainer;
    private ViewGroup confirmButton;

    /**
     * Values to precheck, matched against the field's select values with equals.
     */
    private List<String> alreadySelectedValues = new ArrayList<>();
    /**
     * Links each displayed checkbox to the value it stands for; only rows with a non-empty value
     * are put here, so onDismiss reads the result from this map alone.
     */
    private HashMap<CheckBox, String> selectValuesMap = new HashMap<>();

    /**
     * The three inputs are held in instance fields, not in the fragment's argument Bundle.
     */
    public static MultiSelectDialogFragment create(Field field, String alreadySelectedValues, Callback<ArrayList<String>> callback) {
        MultiSelectDialogFragment multiSelectDialogFragment = new MultiSelectDialogFragment();
        multiSelectDialogFragment.setField(field);
        multiSelectDialogFragment.setAlreadySelectedValues(alreadySelectedValues);
        multiSelectDialogFragment.setCallback(callback);
        return multiSelectDialogFragment;
    }

    private void setField(Field field) {
        this.field = field;
    }

    /**
     * Expects a JSON array string; for example ["a","","b"] yields a and b, since empty entries
     * are dropped. Null or empty input leaves the list empty, and malformed JSON is logged and
     * also leaves it empty, because the parse fails before anything is added.
     */
    private void setAlreadySelectedValues(String alreadySelectedValues) {
        if (alreadySelectedValues != null && !alreadySelectedValues.isEmpty()) {
            try {
                JSONArray selectedValuesArray = new JSONArray(alreadySelectedValues);
                for(int i = 0; i < selectedValuesArray.length(); i++) {
                    String selectedValue = selectedValuesArray.optString(i);
                    if (selectedValue != null && !selectedValue.isEmpty()) {
                        this.alreadySelectedValues.add(selectedValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setCallback(Callback<ArrayList<String>> callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Touches outside the dialog do not close it; the confirm button is the on-screen way to
        // dismiss it.
        this.getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.dialog_fragment_multi_select, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.multiSelectContainer = (ViewGroup) view.findViewById(R.id.dialog_fragment_multi_select_container);
        this.confirmButton = (ViewGroup) view.findViewById(R.id.dialog_fragment_multi_select_confirm_button);
        final MultiSelectDialogFragment fragment = this;
        // The confirm button only dismisses; the result is delivered by onDismiss.
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.dismiss();
            }
        });
        // Rows are added to multiSelectContainer, so this runs after the views are looked up.
        this.buildMultiSelection();
    }

    private void buildMultiSelection() {
        // getValues() holds the display labels and is read at the same index as getSelectValues(),
        // so it must have at least as many entries.
        if (this.field != null && field.getSelectValues().size() > 0) {
            for(int i = 0; i < this.field.getSelectValues().size(); i++) {
                String currentSelectValue = this.field.getSelectValues().get(i);
                String currentValue = this.field.getValues().get(i);
                View item = getActivity().getLayoutInflater().inflate(R.layout.form_checkbox_item, null, false);
                ViewGroup itemContainer = (ViewGroup) item.findViewById(R.id.form_checkbox_item_container);
                TextView label = (TextView) item.findViewById(R.id.form_checkbox_item_textview);
                // An empty or null label leaves the layout's default text.
                if (currentValue != null && !currentValue.isEmpty()) {
                    label.setText(currentValue);
                }
                final CheckBox checkBox = (CheckBox) item.findViewById(R.id.form_checkbox_item_checkbox);
                if (this.alreadySelectedValues.contains(currentSelectValue)) {
                    checkBox.setChecked(true);
                }
                // Tapping anywhere on the row toggles the checkbox through its own click handling.
                itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.performClick();
                    }
                });
                // A row whose value is null or empty is inflated but never shown or mapped, so it
                // cannot be selected.
                if (currentSelectValue != null && !currentSelectValue.isEmpty()) {
                    this.selectValuesMap.put(checkBox, currentSelectValue);
                    multiSelectContainer.addView(item);
                }
            }
        }
    }

    /**
     * This runs on every dismissal, not only on confirm. The result is sorted so its order does
     * not depend on HashMap iteration. Nothing checked gives an empty list. Without a callback,
     * as after the system recreates the dialog, nothing is reported.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ArrayList<String> chosenSelectValues = new ArrayList<>();
        for(CheckBox chosenCheckBox : this.selectValuesMap.keySet()) {
            if (chosenCheckBox.isChecked()) {
                chosenSelectValues.add(this.selectValuesMap.get(chosenCheckBox));
            }
        }
        Collections.sort(chosenSelectValues);
        if (this.callback != null) {
            this.callback.call(chosenSelectValues);
        }
    }
}
