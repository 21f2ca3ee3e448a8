/*
 * Shows the cart in a fragment container and takes its title from Intent.EXTRA_TITLE when present;
 * access checks and the extras bundle come from BaseAppCompatActivity.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.fragment.CartFragment;

public class CartActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // intentExtra is set before the base class's checks and is never null, so it is read
        // without a check.
        String activityTitle = intentExtra.getString(Intent.EXTRA_TITLE, "");
        if (!activityTitle.isEmpty()) {
            setTitle(activityTitle);
        }

        // A new fragment is added only on the first onCreate; a restored one is kept otherwise.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = CartFragment.create();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
