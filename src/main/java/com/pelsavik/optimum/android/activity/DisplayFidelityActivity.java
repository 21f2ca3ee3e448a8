package com.pelsavik.optimum.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.DisplayFidelityIntent;
import com.pelsavik.optimum.android.fragment.DisplayFidelityFragment;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;

/**
 * Shows one fidelity card, passed serialized in DisplayFidelityIntent.EXTRA_FIDELITY. This is the
 * class R.string.activity_displayfidelity_classname names.
 */
public class DisplayFidelityActivity extends BaseAppCompatActivity implements ISubscriberNeedActivity {
    @Override
    protected void onBaseAppCompatActivityCreate(Bundle savedInstanceState) {
        super.onBaseAppCompatActivityCreate(savedInstanceState);

        if (!this.isFinishing()) {

            final String serialized = this.intentExtra.getString(DisplayFidelityIntent.EXTRA_FIDELITY);
            // Without a card there is nothing to show.
            if (serialized == null || serialized.isEmpty()) {
                finish();
                return;
            }

            this.setContentView(R.layout.activity_with_fragment);

            // The fragment is built again from the intent each time the activity is created, and
            // replaces the one that the system restored.
            final Fidelity fidelity = Fidelity.deserialize(serialized);
            final Fragment fragment = DisplayFidelityFragment.create(fidelity);
            final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
    }
}
