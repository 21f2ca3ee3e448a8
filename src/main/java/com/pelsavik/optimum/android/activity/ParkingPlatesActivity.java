/*
 * Hosts ParkingPlatesFragment in the shared container layout. A request code goes to the fragment
 * only when the launching intent sets EXTRA_RESULT_TO_STATIC; otherwise the fragment gets null.
 */
package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.ParkingPlatesIntent;
import com.pelsavik.optimum.android.fragment.ParkingPlatesFragment;

public class ParkingPlatesActivity extends BaseAppCompatActivity implements ISubscriberNeedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        Integer requestCode = null;
        // Without the flag, any request code in the extras is ignored.
        if (intentExtra.getBoolean(ParkingPlatesIntent.EXTRA_RESULT_TO_STATIC, false))
            requestCode = intentExtra.getInt(ParkingPlatesIntent.EXTRA_REQUEST_CODE);
        Fragment fragment = ParkingPlatesFragment.create(requestCode);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment keeps its request code in a field, so a restored one is replaced before it
        // gets a view.
        ft.replace(R.id.fragment_container, fragment);
        // commitNow applies the replacement at once, before onCreate returns.
        ft.commitNow();
    }
}
