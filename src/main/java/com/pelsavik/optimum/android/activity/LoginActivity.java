/*
 * Wires the e-mail and password inputs, the submit button and the keyboard's Done action to
 * attemptLogin, which validates locally and then waits on OptimumProxy.login with a loader shown
 * and the button disabled. The login callback and the registration result both end the screen
 * through setResult(RESULT_OK) followed by finish. The password recovery screen is only started,
 * not waited on, so its outcome never reaches this activity. State lives in the view fields found
 * once during creation; attemptLogin and its callback rely on them being set.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;

/**
 * Login with e-mail and password. On success the screen finishes with RESULT_OK, so callers that
 * started it for a result can go on; cancelling leaves RESULT_CANCELED. It also leads to the
 * password recovery and to the registration; a registration logs in too and ends the same way.
 */
public class LoginActivity extends BaseAppCompatActivity {

    /**
     * Marks the registration screen's answer so onActivityResult can tell it apart from any other
     * result this activity receives.
     */
    private static final int SIGNUP_REQUEST_CODE = 1;

    /**
     * Refers to the activity from inside the anonymous listeners and callbacks below, where this
     * would mean the listener object.
     */
    private LoginActivity me = this;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private View loader;

    @Override
    protected void onBaseAppCompatActivityCreate(Bundle savedInstanceState) {
        super.onBaseAppCompatActivityCreate(savedInstanceState);

        setContentView(R.layout.login_activity);
        // Only when the starter passed no EXTRA_TITLE, or an empty one, does the screen fall back
        // to its own login title.
        if (intentExtra.getString(Intent.EXTRA_TITLE, "").isEmpty()) {
            setTitle(R.string.login_title);
        }

        emailField = (EditText) findViewById(R.id.login_email);
        passwordField = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_button);
        loader = findViewById(R.id.login_loader);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.attemptLogin();
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard submits just as the button does; returning true
                // consumes it, while any other action keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    me.attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.startActivity(new Intent(me, ForgotPasswordActivity.class));
            }
        });
        findViewById(R.id.login_signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.startActivityForResult(new Intent(me, SignupActivity.class), SIGNUP_REQUEST_CODE);
            }
        });
    }

    /**
     * The e-mail is trimmed and lower-cased, as the password recovery does; both fields are
     * required.
     */
    private void attemptLogin() {
        String email = emailField.getText().toString().trim().toLowerCase();
        String password = passwordField.getText().toString();
        View rootView = findViewById(R.id.login_root_layout);
        if (email.isEmpty() || password.isEmpty()) {
            OptimumApplication.getInstance().showSnackbar(rootView, getString(R.string.login_missing_credentials));
            return;
        }

        // The keyboard is closed first so that the loader and any later snackbar are not hidden
        // behind it.
        hideKeyboard();
        loader.setVisibility(View.VISIBLE);
        // The button stays disabled until the callback runs, so a second tap cannot send another
        // login while one is pending.
        loginButton.setEnabled(false);
        OptimumProxy.getInstance().login(this, email, password, new OptimumProxy.LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String message) {
                // The answer can arrive after the user has already left the screen; its views are
                // then left untouched.
                if (me.isFinishing()) {
                    return;
                }
                me.loader.setVisibility(View.GONE);
                me.loginButton.setEnabled(true);
                if (success) {
                    me.setResult(RESULT_OK);
                    me.finish();
                } else {
                    OptimumApplication.getInstance().showSnackbar(me.findViewById(R.id.login_root_layout), getString(R.string.login_error));
                }
            }
        });
    }

    /**
     * A registration that succeeded has also logged the new subscriber in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a registration left with back (RESULT_CANCELED), keeps this
        // screen open.
        if (requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard from, so nothing
        // is done.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
