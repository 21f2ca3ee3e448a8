/*
 * Shows the orders screen as an OrdersFragment in the single-fragment layout, titled from
 * EXTRA_TITLE when that is non-empty. The fragment gets the ORDER_ID extra, or null when it is
 * absent.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.ecommerce.MyOrdersIntent;
import com.pelsavik.optimum.android.fragment.OrdersFragment;

public class MyOrdersActivity extends BaseAppCompatActivity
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

        // The fragment is added only on first creation; after re-creation the fragment manager
        // restores the earlier one, and adding again would stack a second fragment.
        if (savedInstanceState == null){
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        final Fragment fragment = OrdersFragment.create(intentExtra.getString(MyOrdersIntent.ORDER_ID, null));

        ft.add(R.id.fragment_container, fragment);

        ft.commit();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
