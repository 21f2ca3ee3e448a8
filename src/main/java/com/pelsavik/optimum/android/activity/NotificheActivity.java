/*
 * Shows the notifications list as a NotificheFragment in the single-fragment layout, titled from
 * EXTRA_TITLE when that is non-empty.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.fragment.NotificheFragment;

public class NotificheActivity extends BaseAppCompatActivity implements ISubscriberNeedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the base onCreate has already finished the activity, no layout or fragment is set up.
        if(isFinishing() == false) {
            setContentView(R.layout.activity_with_fragment);

            final String activityTitle = intentExtra.getString(Intent.EXTRA_TITLE, "");
            if (activityTitle.isEmpty() == false) {
                setTitle(activityTitle);
            }

            // The fragment is added only on first creation; on re-creation the restored one is
            // kept.
            if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            final Fragment fragment = NotificheFragment.create();

            ft.add(R.id.fragment_container, fragment);

            ft.commit();
            }
        }
    }
}
