/*
 * Runs the forgot-password screen: a click on the send button trims and lowercases the email,
 * shows a loader and asks OptimumProxy to send the reset request. Whichever finishes first, the
 * request callback or a 6000 ms timer, shows the result dialog. The loader's visibility is the
 * shared state between them, since showDialog hides it and the timer acts only while it is still
 * visible. onStop cancels the pending timer.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelsavik.android.Callback;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;

/**
 *
 * Class handling forgot password function
 * Show forgot password form with email field and send button
 * Send the request when the email field is not empty
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Lets the anonymous listeners, callback and runnable reach the activity's methods and views.
     */
    ForgotPasswordActivity me = this;
    /**
     * Set on each send click and read in onStop; they hold only the most recent click's timer.
     */
    Handler handler;
    Runnable runnable;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow, enabled in onCreate, acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.forgot_password);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final EditText emailField = (EditText) findViewById(R.id.forgot_password_email);
        Button send = (Button) findViewById(R.id.forgot_password_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString().trim().toLowerCase();
                // An email of only whitespace becomes empty after trim, so the click does nothing,
                // with no loader and no request.
                if (!email.isEmpty()) {
                    hideKeyboard();
                    me.findViewById(R.id.forgot_password_loader).setVisibility(View.VISIBLE);
                    OptimumProxy.getInstance().forgotPassword(me, email, new Callback<Boolean>() {
                        @Override
                        public void call(Boolean success) {
                            // The answer may arrive after the user has left the screen, so no
                            // dialog is shown on a finishing activity.
                            if (!me.isFinishing()) {
                                String message;
                                if (success) {
                                    message = getResources().getString(R.string.forgot_password_success);
                                }
                                else {
                                    message = getResources().getString(R.string.forgot_password_error);
                                }
                                showDialog(message);
                            }
                        }
                    });
                    // if request time expired without giving a response, still display a positive response
                    me.handler = new Handler();
                    me.runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The loader is still visible only when no dialog has been shown yet,
                            // because showDialog sets it to GONE; in that case the user still gets
                            // the success message.
                            if (me.findViewById(R.id.forgot_password_loader).getVisibility() != View.GONE && !me.isFinishing()) {
                                me.findViewById(R.id.forgot_password_loader).setVisibility(View.GONE);
                                String message = getResources().getString(R.string.forgot_password_success);
                                me.showDialog(message);
                            }
                        }
                    };
                    me.handler.postDelayed(me.runnable, 6000);
                }
            }
        });
    }

    /**
     * Builds and shows a one-button dialog and hides the loader as it does so; the empty OK
     * handler relies on the dialog closing itself when a button is pressed.
     */
    private AlertDialog showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(me).setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        me.findViewById(R.id.forgot_password_loader).setVisibility(View.GONE);
        return builder.show();
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left alone.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
