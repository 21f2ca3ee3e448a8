/*
 * Shows a dialog for picking a date and a 24-hour time, built entirely in code, and hands the
 * choice to a subclass. Callers may set an initial date before showing it; onCreateDialog puts the
 * date picker, a "-" separator and the time picker in one row above a row with OK and Cancel.
 * Either button reads the pickers through getDate, passes that date to the matching hook and then
 * dismisses the dialog. Subclasses must implement onOkButtonClick, while onCancelButtonClick does
 * nothing unless overridden.
 */
package com.pelsavik.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public abstract class DateTimePickerFragment extends DialogFragment {

    private TimePicker timePicker;
    private DatePicker datePicker;
    private Button okButton;
    private Button cancelButton;
    private Date initialDate;

    public void setInitialDate(Date date) {
        this.initialDate = date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Captured for use by the anonymous click listeners below.
        final DateTimePickerFragment fragment = this;

        // The default is written back to the field, so a dialog recreated later opens at the time
        // of the first creation, not the current time.
        if (initialDate == null) initialDate = new Date();

        // Uses the default time zone; Calendar.MONTH is zero-based, as DatePicker expects.
        Calendar c = Calendar.getInstance();
        c.setTime(initialDate);

        android.app.Dialog dialog = new android.app.Dialog(getActivity());

        LinearLayout mainLayout = new LinearLayout(getActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout rowLayout1 = new LinearLayout(getActivity());
        rowLayout1.setOrientation(LinearLayout.HORIZONTAL);

        // DATE PICKER
        datePicker = new DatePicker(getActivity());
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        rowLayout1.addView(
                datePicker,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        TextView pickerSeparator = new TextView(getActivity());
        pickerSeparator.setText("-");
        pickerSeparator.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rowLayout1.addView(pickerSeparator, separatorLayoutParams);

        // TIME PICKER
        timePicker = new TimePicker(getActivity());
        // 24-hour mode matches the HOUR_OF_DAY values used here and in getDate.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        rowLayout1.addView(
                timePicker,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );


        LinearLayout rowLayout2 = new LinearLayout(getActivity());
        rowLayout2.setOrientation(LinearLayout.HORIZONTAL);

        // OK BUTTON
        okButton = new Button(getActivity());
        okButton.setText(android.R.string.ok);
        // Width 0 and weight 1 on both buttons split the row into equal halves.
        LinearLayout.LayoutParams okButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        okButtonLayoutParams.weight = 1.0f;
        rowLayout2.addView(okButton, okButtonLayoutParams);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment._onOkButtonClick(v);
            }
        });

        // CANCEL BUTTON
        cancelButton = new Button(getActivity());
        cancelButton.setText(android.R.string.cancel);
        LinearLayout.LayoutParams cancelButtonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelButtonLayoutParams.weight = 1.0f;
        rowLayout2.addView(cancelButton, cancelButtonLayoutParams);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment._onCancelButtonClick(v);
            }
        });

        // LAYOUT
        mainLayout.addView(rowLayout1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(rowLayout2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialog;
    }

    private void _onOkButtonClick(View v) {
        onOkButtonClick(this, getDate());
        dismiss();
    }

    private void _onCancelButtonClick(View v) {
        onCancelButtonClick(this, getDate());
        dismiss();
    }
    
    protected void onCancelButtonClick(DateTimePickerFragment fragment, Date date) {}
    protected abstract void onOkButtonClick(DateTimePickerFragment fragment, Date date);

    /**
     * Works only after onCreateDialog has created the pickers, as both fields are null before
     * then. The date is built in the default time zone with seconds and milliseconds zeroed, so
     * picking 14:30 gives exactly 14:30:00.000.
     */
    public Date getDate() {
            Calendar c = Calendar.getInstance();

            c.set(Calendar.YEAR, datePicker.getYear());
            c.set(Calendar.MONTH, datePicker.getMonth());
            c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
            c.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();

    }

}
