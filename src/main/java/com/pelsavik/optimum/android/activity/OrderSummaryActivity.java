/*
 * Shows the summary of one order, whose id comes from EXTRA_ORDER_ID, in the single-fragment
 * layout, titled from EXTRA_TITLE when that is non-empty.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.OrderSummaryIntent;
import com.pelsavik.optimum.android.fragment.OrderSummaryFragment;

public class OrderSummaryActivity extends BaseAppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        final String activityTitle = intentExtra.getString(Intent.EXTRA_TITLE, "");
        if (activityTitle.isEmpty() == false){
            setTitle(activityTitle);
        }

        // Runs on every creation, re-creation included, so the container always holds a fragment
        // built from the current intent.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        final Fragment fragment = OrderSummaryFragment.create(intentExtra.getString(OrderSummaryIntent.EXTRA_ORDER_ID));

        // The fragment keeps its order in a field, so a restored one is replaced before it gets a view.
        ft.replace(R.id.fragment_container, fragment);

        // commitNow applies the replacement before onCreate returns instead of queueing it.
        ft.commitNow();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
