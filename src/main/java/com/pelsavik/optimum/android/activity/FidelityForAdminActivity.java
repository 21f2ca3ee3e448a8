/*
 * Loads the fidelity list for an admin and shows it in a FidelitySediListFragment, with a loader
 * visible while the request runs. The single callback adds the fragment only for a non-null list
 * and an activity that is not finishing. A null list is logged as an error instead. The loader is
 * hidden in both cases.
 */
package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.fragment.FidelitySediListFragment;
import com.pelsavik.optimum.android.helper.gson.Fidelity;

import java.util.ArrayList;

public class FidelityForAdminActivity extends AppCompatActivity {

    /**
     * Activity reference passed to the proxy, since inside the anonymous callback this is the
     * callback itself.
     */
    FidelityForAdminActivity me = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fidelity_for_admin);
        findViewById(R.id.fidelity_for_admin_loader).setVisibility(View.VISIBLE);

        OptimumProxy.getInstance()
                .startLoadFidelityForAdmin(me,
                        new OptimumProxy.AsyncResponse() {
                            @Override
                            public void call(ArrayList<Fidelity> fidelityList) {
                                if (fidelityList != null) {
                                    // No transaction is made for a finishing activity;
                                    // commitAllowingStateLoss lets the add go through even after
                                    // state has been saved.
                                    if (!isFinishing()) {
                                        FidelitySediListFragment fragment = FidelitySediListFragment.create(fidelityList);
                                        FragmentManager fm = getSupportFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.add(R.id.fidelity_for_admin_container, fragment);
                                        ft.commitAllowingStateLoss();
                                    }
                                } else {
                                    // this is the anonymous callback here, so the log tag is that
                                    // class's simple name.
                                    Log.e(this.getClass().getSimpleName(), "Error on loading Fidelity for Admin");
                                }
                                findViewById(R.id.fidelity_for_admin_loader).setVisibility(View.GONE);
                            }
                        });

    }

    @Override
    public void onBackPressed() {
        // Pops one entry from getFragmentManager's back stack if there is one; otherwise Back
        // finishes the activity as usual.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
}
