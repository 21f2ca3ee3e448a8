/*
 * Settings screen whose content depends on the logged-in state of the Subscriber singleton. When
 * logged in it shows the profile name and picture, the orders entry (shown when e-commerce is on
 * and the user has no admin permission), the admin console entry and a logout button. Otherwise it
 * shows a placeholder image and a "Login" label. Tapping the profile opens either profile editing
 * or login for a result. A successful result, or a logout, finishes the activity and restarts it
 * with its own intent, which rebuilds the screen for the new state.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.events.ecommerce.MyOrdersIntent;
import com.pelsavik.optimum.android.helper.CircularNetworkImageView;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

public class SettingsActivity  extends AppCompatActivity {

    /**
     * Alias of this for use inside the anonymous listeners.
     */
    private final SettingsActivity me = this;
    /**
     * Request codes come from the application's unique id generator and are stored so
     * onActivityResult can recognise its own replies.
     */
    private int loginRequestCode;
    private int editRequestCode;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow just closes the screen.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // The Facebook SDK is initialised here because the logout handler below calls
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RelativeLayout profileLayout = (RelativeLayout) findViewById(R.id.settings_profile_root_layout);
        CircularNetworkImageView profileImage = (CircularNetworkImageView) profileLayout.findViewById(R.id.settings_profile_image);
        TextView profileName = (TextView) profileLayout.findViewById(R.id.settings_profile_name);

        me.findViewById(R.id.settings_my_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.startActivity(new MyOrdersIntent(me, null, null));
                me.finish();
            }
        });

        // The orders entry stays visible only for a logged-in user with e-commerce enabled; the
        // admin check below can hide it again.
        if ( Subscriber.getInstance().isLogged()) {
            if(OptimumApplication.getInstance().hasEcommerce()){
               me.findViewById(R.id.settings_my_orders).setVisibility(View.VISIBLE);
            } else {
                me.findViewById(R.id.settings_my_orders).setVisibility(View.GONE);
            }

            // Uses the subscriber's cached bitmap when there is one; otherwise the loader drawable
            // is shown both as default and on error.
            if (Subscriber.getInstance().getBitmapImage() != null) {
                profileImage.setImageBitmap(Subscriber.getInstance().getBitmapImage());
            } else {
                profileImage.setDefaultImageResId(R.drawable.circular_image_loader);
                profileImage.setErrorImageResId(R.drawable.circular_image_loader);
            }
            profileName.setText(Subscriber.getInstance().getName() + " " + Subscriber.getInstance().getSurname());

            // Admin users see the console entry instead of the orders entry, even when e-commerce
            // is enabled.
            if(Subscriber.getInstance().hasAdminConsolePermission()) {
                me.findViewById(R.id.settings_access_admin_console).setVisibility(View.VISIBLE);
                me.findViewById(R.id.settings_my_orders).setVisibility(View.GONE);
            }

            final Button logoutButton = (Button) me.findViewById(R.id.logout_button);
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final View loader = me.findViewById(R.id.settings_loader);
                    loader.setVisibility(View.VISIBLE);
                    // Disabling the button stops a second logout from starting while the delayed
                    // restart is pending.
                    logoutButton.setEnabled(false);

                    // Clears the local subscriber and then the Facebook session.
                    Subscriber.destroy(me);
                    LoginManager.getInstance().logOut();
                    Handler handler = new Handler();
                    // After one second the loader is hidden and the activity is restarted with its
                    // own intent, so onCreate runs again and takes the logged-out branch.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            me.finish();
                            me.startActivity(getIntent());
                        }
                    }, 1000);
                }
            });

        } else {
            profileImage.setDefaultImageResId(R.drawable.circular_image_loader);
            profileImage.setErrorImageResId(R.drawable.circular_image_loader);
            profileName.setText("Login");

            me.findViewById(R.id.settings_my_orders).setVisibility(View.GONE);
        }

        // Makes the profile area respond to taps.
        me.findViewById(R.id.settings_profile_root_layout).setClickable(true);

    }

    /**
     * Takes a View so it can serve as a click handler; a logged-in user goes to
     * EditProfileActivity, anyone else to the login intent, each with a fresh request code.
     */
    public void editProfileOrLogin(View v) {
        if ( Subscriber.getInstance().isLogged()) {
            Intent intent = new Intent(me, EditProfileActivity.class);
            editRequestCode = OptimumApplication.getInstance().getUniqueId();
            startActivityForResult(intent, editRequestCode);
        } else {
            LoginActivityIntent intent = new LoginActivityIntent(this);
            loginRequestCode = OptimumApplication.getInstance().getUniqueId();
            startActivityForResult(intent, loginRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to one of this screen's own requests restarts it, so the profile
        // area shows the new login or edited data.
        if (resultCode == RESULT_OK && (requestCode == loginRequestCode || requestCode == editRequestCode)){
            //Restart current activity
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Closes settings after launching the console, so going back from the console does not return
     * here.
     */
    public void openAdminConsole(View view) {
        Intent intent = new Intent(me, AdminConsoleActivity.class);
        startActivity(intent);
        finish();
    }
}
