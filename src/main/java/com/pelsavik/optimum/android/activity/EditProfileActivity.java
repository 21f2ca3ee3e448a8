/*
 * Reuses the signup form machinery to edit the logged subscriber's profile, here limited to a
 * single photo field. onCreate loads the form through getForm and then wires two buttons. Edit
 * validates and sends the changed fields with OptimumProxy.updateUser, updates the in-memory
 * subscriber on success, and closes after a short delay. Logout clears the stored subscriber,
 * signs out of Facebook and opens the settings screen. The "launched_from_loginactivity" extra
 * changes the flow: it hides the logout button, and allows back and up only when every form field
 * is nullable.
 */
package com.pelsavik.optimum.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.Field;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class EditProfileActivity extends SignupActivity {
    /**
     * Alias of this, used inside the anonymous listeners and callbacks.
     */
    private EditProfileActivity me = this;
    private Button editButton, logoutButton;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // Up is routed through onBackPressed so it obeys the same launched-from-login rule.
            case android.R.id.home: {
                onBackPressed();
                flag = true;
                break;
            }
            default: {
                flag = super.onOptionsItemSelected(item);
                break;
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // When opened from the login screen, back works only if no field is mandatory; otherwise
        // the press is swallowed and the user stays on the form.
        if (getIntent().hasExtra("launched_from_loginactivity")) {
            if (hasOnlyNullableFields()) {
                finishWithResult();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before the logout handler can use LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.edit_profile);
        // The loader is shown while the form loads; getForm receives it as an argument.
        findViewById(R.id.edit_profile_loader).setVisibility(View.VISIBLE);

        editButton = (Button) findViewById(R.id.edit_profile_button);
        logoutButton = (Button) findViewById(R.id.logout_button);
        // Make buttons un-clickable while retrieving user's data
        editButton.setClickable(false);
        logoutButton.setClickable(false);
        // In the flow that came from login, the logout button is hidden.
        if (getIntent().hasExtra("launched_from_loginactivity")) {
            logoutButton.setVisibility(View.GONE);
        }

        // The inherited field list is cleared and from here on holds only the profile photo field.
        me.formFields.clear();
        me.formFields.add(new Field("image", getResources().getString(R.string.profile_photo_field), "base64_image", true));

        me.getForm(me.formFields, (ViewGroup) findViewById(R.id.edit_profile_form_container), findViewById(R.id.edit_profile_loader),
                new FormCallback() {
            @Override
            public void call(boolean successLoading) {
                // The up button appears only after a successful load, and in the login flow only
                // when every field is nullable, matching the rule in onBackPressed.
                if (successLoading && ((me.getIntent().hasExtra("launched_from_loginactivity") && me.hasOnlyNullableFields()) ||
                        !me.getIntent().hasExtra("launched_from_loginactivity")) && me.getSupportActionBar() != null) {
                    me.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        });

        me.editButton.setClickable(true);
        me.logoutButton.setClickable(true);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.hideKeyboard();
                // Nothing is sent when no pre-filled value changed; a toast tells the user
                // instead.
                if (me.nothingHasBeenEdited()) {
                    Toast.makeText(me, getResources().getString(R.string.nothing_has_been_edited), Toast.LENGTH_SHORT).show();
                }
                else {
                    final View loader = findViewById(R.id.edit_profile_after_edit_loader);
                    loader.setVisibility(View.VISIBLE);
                    // populateJsonSubscriber returns an error message, or an empty string when the
                    // input passes.
                    String errorFound = me.populateJsonSubscriber();
                    final View snackbarView = me.findViewById(R.id.edit_profile_root_layout);
                    if (!errorFound.isEmpty()) {
                        loader.setVisibility(View.GONE);
                        me.showSnackbar(errorFound, me.errorCode, snackbarView);
                    }
                    else {
                        // Both buttons are disabled, so no second update or logout can start while
                        // the request is pending.
                        me.editButton.setEnabled(false);
                        me.logoutButton.setEnabled(false);
                        OptimumProxy.getInstance().updateUser(me, me.fieldsInput, new OptimumProxy.UpdateUserCallback() {
                            @Override
                            public void updated(boolean success) {
                                if (success) {
                                    me.showSnackbar(getResources().getString(R.string.edit_profile_success_message), me.successCode, snackbarView);
                                    // update subscriber in memory
                                    me.updateSubscriberInfo(me.fieldsInput);
                                }
                                else {
                                    me.showSnackbar(getResources().getString(R.string.edit_profile_error_message), me.errorCode, snackbarView);
                                }
                                // The activity closes 1.5 seconds after the response, whether or
                                // not the update succeeded, so the snackbar stays visible for that
                                // long first.
                                loader.setVisibility(View.GONE);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        me.finishWithResult();
                                    }
                                }, 1500);
                            }
                        });
                    }
                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                me.hideKeyboard();
                final View loader = me.findViewById(R.id.edit_profile_after_edit_loader);
                loader.setVisibility(View.VISIBLE);
                // Buttons stay disabled, since the screen closes after the delay below.
                me.editButton.setEnabled(false);
                me.logoutButton.setEnabled(false);

                // clear the stored subscriber
                Subscriber.destroy(me);
                // facebook logout
                LoginManager.getInstance().logOut();

                // After one second the loader is hidden, the settings screen is opened and this
                // activity finishes.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                        Intent intent = new Intent(EditProfileActivity.this, SettingsActivity.class);
                        me.startActivity(intent);
                        me.finishWithResult();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Returns false at the first field whose name exists in preFilledFields with a value different
     * from its current value; a null current value counts as a change, and fields without a
     * pre-filled entry never do. Example: pre-filled image "a" and current "b" gives false; an
     * empty form gives true.
     */
    private boolean nothingHasBeenEdited() {
        int i;
        for (i = 0; i < formFields.size(); i++) {
            Field fld = formFields.get(i);
            if (preFilledFields.has(fld.getFieldName()) && (!preFilledFields.opt(fld.getFieldName()).equals(fld.getCurrentValue()))) {
                break;
            }
        }
        return (i < formFields.size()) ? false : true;
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * True when every field is nullable, and also for an empty field list; the loop stops at the
     * first mandatory field.
     */
    private boolean hasOnlyNullableFields() {
        int i;
        for (i = 0; i < formFields.size(); i++) {
            Field fld = formFields.get(i);
            if (fld.isNullable() == false) {
                break;
            }
        }
        return (i < formFields.size()) ? false : true;
    }

    /**
     * Copies a successful update into the in-memory Subscriber: the base64 image, the info object
     * and, when profileBitmap is set, the bitmap, which is also written to storage.
     */
    private void updateSubscriberInfo(JSONObject fieldsInput) {
        if (fieldsInput.has("base64_image")) {
            // The default image is decoded and encoded as an argument on every call, even when the
            // key holds a value.
            Subscriber.getInstance().setBase64Image(fieldsInput.optString("base64_image", getDefaultProfileImage()));
        }
        if (fieldsInput.has("info")) {
            Subscriber.getInstance().updateInfo(me, fieldsInput.optJSONObject("info"));
        }
        if (profileBitmap != null) {
            Subscriber.saveProfileImageToStorage(me, profileBitmap);
            Subscriber.getInstance().setBitmapImage(profileBitmap);
        }
    }

    private String getDefaultProfileImage() {
        Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.circular_default_profile_image);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 100; Base64.DEFAULT inserts line breaks into the encoded string.
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }
}
