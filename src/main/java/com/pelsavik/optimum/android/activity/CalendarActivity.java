/*
 * Hosts a CalendarFragment and hands it the JSON from the starting intent, setting the title from
 * Intent.EXTRA_TITLE when given. On recreation the restored fragment, found by its class-name tag,
 * gets the JSON again instead of a second fragment being added. The toolbar home item acts as
 * Back.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.CalendarIntent;
import com.pelsavik.optimum.android.fragment.CalendarFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the calendar, which keeps its data in a field
        // and so gets it again below.
        CalendarFragment restored = (CalendarFragment) getSupportFragmentManager().findFragmentByTag(CalendarFragment.class.getName());
        // The tag looked up here must match the one used in add below; otherwise the restored
        // fragment would not be found and a duplicate would be added.
        CalendarFragment fragment = restored != null ? restored : new CalendarFragment();

        Intent actualIntent = getIntent();
        String activityTitle = actualIntent.getExtras().getString(Intent.EXTRA_TITLE, "");
        if (!activityTitle.isEmpty()) {
            setTitle(activityTitle);
        }

        // read data from starting intent
        String json = actualIntent.getExtras().getString(CalendarIntent.EXTRA_JSON, "");
        // An empty or absent extra leaves the fragment without data; invalid JSON is only printed,
        // and the fragment is still shown.
        if (!json.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // set JSON data in the fragment
                fragment.setJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A restored fragment is already attached, so the add transaction is skipped.
        if (restored != null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.add(R.id.fragment_container, fragment, CalendarFragment.class.getName());
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Pops one entry from the platform fragment manager's back stack when it has any,
        // otherwise does the normal Back.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
