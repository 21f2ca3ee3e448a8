package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.NewParkingIntent;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;

/**
 * Builds a new sosta on a park (PARK_URL) or opens an existing one (SOSTA_URL) and pays it with
 * the allowed payment methods, all inside ParkingBuilderFragment.
 */
public class ParkingBuilderActivity extends BaseAppCompatActivity {

    private ParkingBuilderFragment fragment;

    @Override
    protected void onBaseAppCompatActivityCreate(Bundle savedInstanceState) {
        super.onBaseAppCompatActivityCreate(savedInstanceState);

        if (!this.isFinishing()) {

            this.setContentView(R.layout.activity_with_fragment);

            // The sosta URL is null for a new sosta. ParkingBuilderFragment keeps its URLs only in
            // fields, so it is built again from the intent each time the activity is created.
            final String parkUrl = this.intentExtra.getString(NewParkingIntent.EXTRA_PARK_URL);
            final String sostaUrl = this.intentExtra.getString(NewParkingIntent.EXTRA_SOSTA_URL);
            fragment = ParkingBuilderFragment.create(parkUrl, sostaUrl,
                    NewParkingIntent.parsePaymentsAllowed(this.intentExtra.getStringArrayList(NewParkingIntent.EXTRA_PAYMENTS_ALLOWED)));

            final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    /**
     * On the payment page back returns to the setup page; otherwise it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (fragment == null || !fragment.isAdded() || fragment.getView() == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
