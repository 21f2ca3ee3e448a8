/*
 * Shows an address-editing fragment built from intent extras: an address type and a shipping JSON
 * string that falls back to an empty object when it is missing or invalid. On back, it reports
 * RESULT_OK when a positive request code was passed, starts a refresh of the current subscriber,
 * and then finishes.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.EditAdressesIntent;
import com.pelsavik.optimum.android.fragment.EditAddressesFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAdressesActivity extends BaseAppCompatActivity implements ISubscriberNeedActivity {

    private int intentRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // intentExtra comes from the base activity; an empty title leaves the current one.
        String activityTitle = intentExtra.getString(Intent.EXTRA_TITLE, "");
        if (!activityTitle.isEmpty()) {
            setTitle(activityTitle);
        }
        // Bundle.getInt yields 0 when the extra is absent, and 0 skips setting a result in
        // onBackPressed.
        intentRequestCode = intentExtra.getInt(EditAdressesIntent.EXTRA_REQUEST_CODE);
        String addressType = intentExtra.getString(EditAdressesIntent.EXTRA_ADDRESS_TYPE);
        String spedizioneJsonString = intentExtra.getString(EditAdressesIntent.EXTRA_SPEDIZIONE_JSON);
        // Starts as an empty object, so a missing, empty or unparsable string still yields a
        // fragment argument.
        JSONObject spedizioneJson = new JSONObject();
        if (spedizioneJsonString != null && !spedizioneJsonString.isEmpty()) {
            try {
                spedizioneJson = new JSONObject(spedizioneJsonString);
            } catch (JSONException e) {
                // default value is used
                e.printStackTrace();
            }
        }
        // On recreation the fragment manager restores the fragment, which keeps its data in its
        // arguments.
        if (savedInstanceState == null) {
            Fragment fragment = EditAddressesFragment.create(addressType, spedizioneJson);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        if (intentRequestCode > 0) {
            // The result must be set before super.onBackPressed finishes the activity, or it would
            // not reach the caller.
            Intent returnIntent = new Intent();
            setResult(BaseAppCompatActivity.RESULT_OK, returnIntent);
        }

        // aggiorna il subscriber corrente
        OptimumApplication.getInstance().getOptimumProxy().startUpdateCurrentSubscriber(this, new Callback<Boolean>() {
            @Override
            public void call(Boolean result) {
            }
        });

        super.onBackPressed();
    }

}
