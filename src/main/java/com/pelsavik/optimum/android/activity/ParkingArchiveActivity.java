/*
 * Shows the parking archive as a ParkingArchiveFragment built from a filter and a list of allowed
 * payments, both taken from the intent extras.
 */
package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.ParkingArchiveIntent;
import com.pelsavik.optimum.android.fragment.ParkingBuilderFragment;

import java.util.ArrayList;

public class ParkingArchiveActivity extends BaseAppCompatActivity implements ISubscriberNeedActivity {
    /**
     * Setup runs in the base class's creation hook and is skipped when the activity is already
     * finishing.
     */
    @Override
    protected void onBaseAppCompatActivityCreate(Bundle savedInstanceState) {
        super.onBaseAppCompatActivityCreate(savedInstanceState);

        if (!this.isFinishing()) {

            this.setContentView(R.layout.activity_with_fragment);

            // The filter is read with get and cast, so it is null when the extra is absent.
            final ParkingArchiveIntent.Filter filter = (ParkingArchiveIntent.Filter) this.intentExtra.get(ParkingArchiveIntent.EXTRA_FILTER);
            final ArrayList<ParkingBuilderFragment.Payments> allowedPayments = new ArrayList<>();
            // Each payment name becomes a Payments value through parse; a missing list leaves
            // allowedPayments empty.
            final ArrayList<String> paymentsAllowed = this.intentExtra.getStringArrayList(ParkingArchiveIntent.EXTRA_PAYMENTS_ALLOWED);
            if (paymentsAllowed != null) {
                for (String payment : paymentsAllowed) {
                    allowedPayments.add(ParkingBuilderFragment.Payments.parse(payment));
                }
            }

            final Fragment fragment = ParkingArchiveFragment.create(filter, allowedPayments);
            final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            // The fragment keeps its payments in a field, so a restored one is replaced before it
            // gets a view.
            ft.replace(R.id.fragment_container, fragment);
            ft.commitNow();
        }
    }
}
