/*
 * Lets the user pick a start and end date with two DatePickers and returns them to the caller as
 * formatted strings. A confirm item in the menu triggers the result: the start is set to 00:00:00
 * of its day and the end to 23:59:59 of its day, then the activity finishes with RESULT_OK.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.util.Calendar;
import java.util.Date;

/**
 * Activity containing a from/to date picker.
 */
public class FromToDatePicker extends AppCompatActivity {

    DatePicker fromDatePicker;
    DatePicker toDatePicker;

    Date fromDate;
    Date toDate;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.from_to_date_picker_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_confirm_date) {
            // The item is still passed on to super after the result is set.
            getDatesAndFinishWithResult();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.from_to_date_picker);

        fromDatePicker = (DatePicker) findViewById(R.id.from_date_picker);
        toDatePicker = (DatePicker) findViewById(R.id.to_date_picker);
        // Calendar months start at 0, so subtracting 1 starts the from picker on the first of the
        // previous month; in March (month 2) it opens on 1 February.
        fromDatePicker.init(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) - 1, 1, null);
    }

    private void getDatesAndFinishWithResult() {

        (findViewById(R.id.from_to_date_picker_loader)).setVisibility(View.VISIBLE);

        if (fromDatePicker == null || toDatePicker == null) {
            // Pickers not available - quit
            return;
        }

        Calendar calFrom = Calendar.getInstance();
        calFrom.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth(), 0, 0, 0);
        fromDate = calFrom.getTime();

        // calTo is the same Calendar object as calFrom; fromDate was already copied out by
        // getTime, so changing the fields here does not alter it.
        Calendar calTo = calFrom;
        calTo.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth(), 23, 59, 59);
        toDate = calTo.getTime();

        Intent returnIntent = new Intent();
        // The caller reads the extras "from_date" and "to_date", both formatted with
        // Post.DateFormatter.
        returnIntent.putExtra("from_date", Post.DateFormatter.format(fromDate));
        returnIntent.putExtra("to_date", Post.DateFormatter.format(toDate));
        setResult(RESULT_OK, returnIntent);

        (findViewById(R.id.from_to_date_picker_loader)).setVisibility(View.GONE);

        finish();
    }
}
