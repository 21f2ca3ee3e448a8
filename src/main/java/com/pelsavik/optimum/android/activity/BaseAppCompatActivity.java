/*
 * Base activity that treats the toolbar home item as Back and, in onCreate, gates access before
 * any subclass setup. Activities marked ISubscriberNeedActivity go to login when the subscriber is
 * not logged in, and those marked IPrivateActivity finish unless the intent carries a token equal
 * to the one they return. Subclasses put their setup in onBaseAppCompatActivityCreate, which runs
 * only after these checks pass, the up arrow is enabled and any Intent.EXTRA_TITLE title is set.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

public class BaseAppCompatActivity extends AppCompatActivity {

    public final static String INTENT_EXTRA_PRIVATE_TOKEN = "BaseAppCompatActivity.INTENT_EXTRA_PRIVATE_TOKEN";

    /**
     * Never null after onCreate, because an intent without extras gets an empty Bundle, so
     * subclasses can read it directly.
     */
    protected Bundle intentExtra;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        intentExtra = intent.getExtras();
        if (intentExtra == null)
            intentExtra = new Bundle();

        /**
         * Check if current activity implement the ISubscriberNeedActivity interface.
         * If yes check that the subscriber is logged.
         */
        if (this instanceof ISubscriberNeedActivity && !Subscriber.getInstance().isLogged()) {
            // Finishing after starting login replaces this screen, so the subclass hook never runs
            // and Back from login does not land here.
            LoginActivityIntent loginIntent = new LoginActivityIntent(this);
            startActivity(loginIntent);
            finish();
            return;
        }

        /**
         * Check if current activity implement the IPrivateActivity interface.
         * if yes run additional checks.
         */
        else if (this instanceof IPrivateActivity) {

            if (intentExtra == null) {
                finish();
                return;
            }

            // A missing or empty token finishes the activity; a present one must exactly equal
            // getPrivateToken, and a null from getPrivateToken also finishes.
            String privateTokenIntent = intentExtra.getString(INTENT_EXTRA_PRIVATE_TOKEN, "");
            if (privateTokenIntent == null || privateTokenIntent.isEmpty()) {
                finish();
                return;
            }

            String privateToken = ((IPrivateActivity) this).getPrivateToken();
            if (privateToken == null || !privateToken.equals(privateTokenIntent)) {
                finish();
                return;
            }
        }

        /**
         * Set up show the toolbar home.
         */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * Set up title.
         */
        if (intentExtra != null) {
            String activityTitle = intentExtra.getString(Intent.EXTRA_TITLE, "");
            if (!activityTitle.isEmpty()) {
                setTitle(activityTitle);
            }
        }

        /**
         * run override method of extended class
         */
        onBaseAppCompatActivityCreate(savedInstanceState);
    }

    /**
     * Empty by default; called at the end of onCreate only when the access checks passed.
     */
    protected void onBaseAppCompatActivityCreate(Bundle savedInstanceState) {

    }
}
