package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.NewParkingIntent;
import com.pelsavik.optimum.android.events.ParkingIntent;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;
import com.pelsavik.optimum.android.fragment.ParkingFragment;

import java.util.ArrayList;

/**
 * Parking hub opened from the menu: hosts ParkingFragment with the payment methods the menu entry
 * allows. The title comes from Intent.EXTRA_TITLE (base class).
 */
public class ParkingActivity extends BaseAppCompatActivity {
    @Override
    protected void onBaseAppCompatActivityCreate(Bundle savedInstanceState) {
        super.onBaseAppCompatActivityCreate(savedInstanceState);

        if (!this.isFinishing()) {

            this.setContentView(R.layout.activity_with_fragment);

            final ArrayList<String> paymentsAllowed = this.intentExtra.getStringArrayList(ParkingIntent.EXTRA_PAYMENTS_ALLOWED);
            final ArrayList<ParkingBuilderFragment.Payments> allowedPayments = new ArrayList<>(NewParkingIntent.parsePaymentsAllowed(paymentsAllowed));

            // ParkingFragment keeps the payments only in a field, so it is built again from the
            // intent each time the activity is created.
            final Fragment fragment = ParkingFragment.create(allowedPayments);
            final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
    }
}
