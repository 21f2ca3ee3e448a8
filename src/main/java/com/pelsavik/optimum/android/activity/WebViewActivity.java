/*
 * Hosts a WebViewFragment inside a generic fragment container. It reads an optional title and URL
 * from the extras defined here and adds the fragment only on first creation.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.fragment.WebViewFragment;

public class WebViewActivity extends BaseAppCompatActivity {
    /**
     * Extra keys are prefixed with the class name so they are unique to this activity.
     */
    public static final String ACTION_NAME               = WebViewActivity.class.getName();
    public static final String EXTRA_TITLE               = ACTION_NAME + ".TITLE";
    public static final String EXTRA_URL                 = ACTION_NAME + ".URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped when the activity is already finishing after super.onCreate.
        if (!isFinishing()) {
            setContentView(R.layout.activity_with_fragment);
            Intent intent = this.getIntent();

            // The URL stays an empty string when there are no extras or no URL extra.
            String url = "";
            if (intent.getExtras() != null) {
                String activityTitle = intent.getExtras().getString(EXTRA_TITLE, "");
                // An empty or missing title keeps the activity's default title.
                if (activityTitle != null && !activityTitle.isEmpty()) {
                    this.setTitle(activityTitle);
                }

                url = intent.getExtras().getString(EXTRA_URL, "");
            }

            // On recreation the fragment manager restores the existing fragment, so adding it
            // again would put a second web view in the container.
            if (savedInstanceState == null) {
                Fragment fragment = WebViewFragment.create(url);
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment);
                ft.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
