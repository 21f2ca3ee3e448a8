/*
 * Loads the user's fidelity records, keeps those that belong to the requested shop, and returns
 * one fidelity id to the caller. onCreate reads the extras and shows a loader, and onStart starts
 * loading through OptimumProxy. The callback then does one of three things. With no match it
 * finishes with -1, with one match it returns that match at once, and with several it shows a
 * list. A tap on that list calls resultFidelity. resultFidelity sets the activity result,
 * optionally pushes the fidelity to the application keyed by request code, and finishes.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavik.android.TagHashMap;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.SelectFidelityIntent;
import com.pelsavik.optimum.android.fragment.FidelityListFragment;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFidelityActivity extends BaseAppCompatActivity implements ISubscriberNeedActivity {

    /**
     * Shop filter read from the extras, where 0 means records from every shop are accepted.
     */
    private Integer intentShopId;

    /**
     * Records kept after filtering; the list is shared by the load callback, the list fragment and
     * the auto-select branch.
     */
    private ArrayList<Fidelity> fidelities = new ArrayList<>();

    /**
     * Stays null unless the caller asked for the result to be pushed to the application as well as
     * returned through setResult.
     */
    private Integer intentRequestCode;

    private View loader;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (intentExtra != null) {
            // The request code is read only when the result-to-static flag is true, so
            // resultFidelity pushes to the application only in that case.
            if (intentExtra.getBoolean(SelectFidelityIntent.EXTRA_RESULT_TO_STATIC, false)) {
                intentRequestCode = intentExtra.getInt(SelectFidelityIntent.EXTRA_REQUEST_CODE);
            }
            // getInt returns 0 when the extra is missing, and 0 makes the shop filter in loadData
            // accept every record.
            this.intentShopId = intentExtra.getInt(SelectFidelityIntent.EXTRA_SHOP_ID);
        }

        setContentView(R.layout.activity_fidelity);
        loader = findViewById(R.id.activity_fidelity_loader);
        // The loader stays visible until showFidelities hides it; on the zero or one match paths
        // the activity finishes without hiding it.
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this activity triggers a fresh load.
        loadData();
    }

    private void loadData() {
        final SelectFidelityActivity activity = this;

        // Cleared before each load so that a restart does not append the same records a second
        // time.
        fidelities.clear();
        OptimumProxy.getInstance().startLoadFidelity(this, new OptimumProxy.JsonArrayResultCallback() {
            @Override
            public void call(JSONArray result) {
                if (result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject currentFidelity = result.optJSONObject(i);
                        if (currentFidelity != null) {
                            Fidelity fidelity = new Fidelity(currentFidelity);
                            // A record passes when no shop was requested or when its sede id
                            // equals the requested shop id; for example, with shop 5, records with
                            // sede 5 are kept and all others are dropped.
                            if (activity.intentShopId == 0 || activity.intentShopId.equals(fidelity.getSedeId())) {
                                activity.fidelities.add(fidelity);
                            }
                        }
                    }

                    // Picks the outcome by match count: 0 finishes with id -1, exactly 1 is
                    // returned without asking the user, and 2 or more opens the selectable list.
                    if (activity.fidelities.size() == 0) {
                        activity.resultFidelity(null);
                    } else if (activity.fidelities.size() == 1) {
                        activity.resultFidelity(activity.fidelities.get(0));
                    } else {
                        activity.showFidelities();
                    }
                } else {
                    // A null response is handled the same as an empty one, so the caller receives
                    // -1.
                    activity.resultFidelity(null);
                }
            }
        });
    }

    private void showFidelities() {
        final SelectFidelityActivity activity = this;

        FidelityListFragment fragment = FidelityListFragment.create(fidelities, null, null);
        fragment.setOnItemClicked(new SectionedListAdapter.OnItemClickListener<Fidelity>() {
            @Override
            public void onClick(ViewGroup parent, View v, TagHashMap<Fidelity> args, int position) {
                Fidelity tag = args.getTag();
                activity.resultFidelity(tag);
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // Allowing state loss keeps the commit from throwing when the load callback arrives after
        // the activity state has been saved.
        ft.commitAllowingStateLoss();

        // Hiding the loader is posted to the UI thread so it works whichever thread the callback
        // runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both null and a chosen record end with RESULT_OK, so callers tell "nothing selected" apart
     * by the id -1 and not by the result code.
     */
    public void resultFidelity(Fidelity fidelity) {
        if (intentRequestCode != null) {
            OptimumApplication.getInstance().pushActivityResult(intentRequestCode, fidelity);
        }
        Intent returnIntent = new Intent();
        // -1 is the id reported when no fidelity is available.
        returnIntent.putExtra(SelectFidelityIntent.EXTRA_RESULT_FIDELITY_ID, fidelity == null ? -1 : fidelity.getFidelityId());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
