/*
 * Drives a form whose shape comes from JSON: onCreate fetches it with startLoadForm, keeps the
 * field objects that have a name, and getForm turns each Field into an input chosen by its type
 * through buildFieldView. Every input writes its edits straight back into its Field's current
 * value, so the Field objects in formFields, not the views, hold what gets sent. On send,
 * populateJsonSubscriber validates those values and fills fieldsInput, which is copied into an
 * OGJsonObject for OptimumProxy.signup. An image field goes through the system picker, parking its
 * Field and ImageView until onActivityResult decodes, scales, JPEG-encodes and Base64-encodes the
 * result.
 */
package com.pelsavik.optimum.android.activity;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.OGJsonObject;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.fragment.MultiSelectDialogFragment;
import com.pelsavik.optimum.android.helper.Field;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen. It loads the registration form from the server (an object whose "fields"
 * array holds the field objects read by Field.fromJson), shows one input per field, checks the
 * required ones and sends the values with OptimumProxy.signup, which also logs the new subscriber
 * in; on success it finishes with RESULT_OK.
 *
 * The form machinery (getForm, populateJsonSubscriber, the snackbar and the image picker) is
 * shared with subclasses that show their own form, such as EditProfileActivity.
 *
 * Values are sent as strings. The subscriber's own keys (email, password, name, surname,
 * base64_image) go at the top level; every other field goes into the "info" object.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Field names sent at the top level of the request instead of inside "info".
     */
    private static final List<String> SUBSCRIBER_KEYS = Arrays.asList("email", "password", "name", "surname", "base64_image");

    /**
     * Request code of the gallery chooser; onActivityResult ignores every other code.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 0x5167;

    /**
     * Longest side, in pixels, of a picked image before it is encoded.
     */
    private static final int MAX_IMAGE_SIZE = 800;

    /**
     * Codes for showSnackbar.
     */
    protected final int errorCode = 1;
    /**
     * showSnackbar only compares against errorCode, so any other code, successCode included, gets
     * the primary colour.
     */
    protected final int successCode = 0;

    /**
     * The fields of the form on screen, in order.
     */
    protected List<Field> formFields = new ArrayList<>();

    /**
     * The values the form was filled with from the logged subscriber, by field name.
     */
    protected JSONObject preFilledFields = new JSONObject();

    /**
     * What populateJsonSubscriber collected: the request body.
     */
    protected JSONObject fieldsInput = new JSONObject();

    /**
     * The last image picked for an image field, or null.
     */
    protected Bitmap profileBitmap;

    /**
     * The image field and its view waiting for the picker's answer.
     */
    private Field pendingImageField;
    /**
     * Only one picker answer is awaited at a time; tapping another image before the answer arrives
     * replaces this pair.
     */
    private ImageView pendingImageView;

    /**
     * Refers to the activity from the anonymous listeners and callbacks, where this would mean the
     * listener.
     */
    private SignupActivity me = this;

    /**
     * Receives getForm's outcome: true when both a container and a field list were given and the
     * inputs were built.
     */
    public interface FormCallback {
        void call(boolean successLoading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses reuse the form machinery with their own layout and fields; only the signup
        // screen itself loads the registration form.
        if (getClass() != SignupActivity.class) {
            return;
        }

        setContentView(R.layout.signup_activity);
        setTitle(R.string.signup_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final Button signupButton = (Button) findViewById(R.id.signup_button);
        // Sending stays impossible until getForm reports that a form has been built.
        signupButton.setEnabled(false);
        final View loader = findViewById(R.id.signup_loader);
        loader.setVisibility(View.VISIBLE);

        OptimumProxy.getInstance().startLoadForm(this, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject form) {
                // The form can arrive after the screen was closed; its views are then left alone.
                if (me.isFinishing()) {
                    return;
                }
                // Cleared first so that a repeated load does not append a second copy of the
                // fields.
                me.formFields.clear();
                JSONArray fields = form != null ? form.optJSONArray("fields") : null;
                if (fields != null) {
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject field = fields.optJSONObject(i);
                        // Entries that are not objects or have no name are skipped, because values
                        // are keyed by name; for example [{"name":"email"}, {"label":"x"}] yields
                        // one Field.
                        if (field != null && !field.optString("name", "").isEmpty()) {
                            me.formFields.add(Field.fromJson(field));
                        }
                    }
                }
                // A null form, a missing array or only skipped entries leave the button disabled
                // and show the form error.
                if (me.formFields.isEmpty()) {
                    loader.setVisibility(View.GONE);
                    me.showSnackbar(getString(R.string.signup_form_error), me.errorCode, findViewById(R.id.signup_root_layout));
                    return;
                }
                me.getForm(me.formFields, (ViewGroup) findViewById(R.id.signup_form_container), loader, new FormCallback() {
                    @Override
                    public void call(boolean successLoading) {
                        signupButton.setEnabled(successLoading);
                    }
                });
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.hideKeyboard();
                final View rootView = findViewById(R.id.signup_root_layout);
                // Validation also fills fieldsInput; an empty string means no problem was found.
                String errorFound = me.populateJsonSubscriber();
                if (!errorFound.isEmpty()) {
                    me.showSnackbar(errorFound, me.errorCode, rootView);
                    return;
                }
                final View sendLoader = findViewById(R.id.signup_after_send_loader);
                sendLoader.setVisibility(View.VISIBLE);
                // Disabled during the request so the form cannot be sent twice; it is enabled
                // again only on failure.
                signupButton.setEnabled(false);
                // The collected JSONObject is copied key by key into the OGJsonObject that signup
                // takes; the nested info object travels as one value.
                OGJsonObject signupData = new OGJsonObject();
                JSONArray names = me.fieldsInput.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        signupData.optPut(names.optString(i), me.fieldsInput.opt(names.optString(i)));
                    }
                }
                OptimumProxy.getInstance().signup(me, signupData, new OptimumProxy.SignupCallback() {
                    @Override
                    public void onSignupResult(boolean success, String message) {
                        if (me.isFinishing()) {
                            return;
                        }
                        sendLoader.setVisibility(View.GONE);
                        if (success) {
                            me.finishWithResult();
                        } else {
                            signupButton.setEnabled(true);
                            String text = getString(R.string.signup_error);
                            // The server's message, when there is one, goes on a second line under
                            // the generic error.
                            if (message != null && !message.isEmpty()) {
                                text = text + "\n" + message;
                            }
                            me.showSnackbar(text, me.errorCode, rootView);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one input per field into the container, filling each from the logged subscriber
     * (those values are kept in preFilledFields). The loader is shown while building and hidden
     * after; the callback gets whether the form is on screen.
     */
    protected void getForm(List<Field> fields, ViewGroup container, View loader, FormCallback callback) {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }
        // Without a container or a field list nothing is built and the callback gets false; the
        // loader is still hidden.
        boolean success = container != null && fields != null;
        if (success) {
            // Cleared so that a rebuilt form does not keep the previous inputs.
            container.removeAllViews();
            // Reset on each build, so only the values read in this pass are kept.
            preFilledFields = new JSONObject();
            Subscriber subscriber = Subscriber.getInstance();
            LayoutInflater inflater = getLayoutInflater();
            for (Field field : fields) {
                // For a guest each field keeps whatever value it already holds; for a logged
                // subscriber the stored value, "" included, overwrites it.
                if (subscriber.isLogged()) {
                    String value = readSubscriberValue(subscriber, field.getFieldName());
                    try {
                        preFilledFields.put(field.getFieldName(), value);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage(), e);
                    }
                    field.setCurrentValue(value);
                }
                container.addView(buildFieldView(inflater, container, field));
            }
        }
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.call(success);
        }
    }

    /**
     * The subscriber's value for a field name, "" when it has none.
     */
    private String readSubscriberValue(Subscriber subscriber, String fieldName) {
        String value;
        // The top-level subscriber keys map to their getters; any other name is read from the
        // subscriber's info values.
        switch (fieldName) {
            case "email":
                value = subscriber.getEmail();
                break;
            case "name":
                value = subscriber.getName();
                break;
            case "surname":
                value = subscriber.getSurname();
                break;
            case "base64_image":
                value = subscriber.getBase64Image();
                break;
            case "password":
                // The stored password is never read back, so a password field always starts empty
                // for a logged subscriber.
                value = "";
                break;
            default:
                value = subscriber.readStringInfoValue(fieldName);
                break;
        }
        return value == null ? "" : value;
    }

    private View buildFieldView(LayoutInflater inflater, ViewGroup container, final Field field) {
        // A field without a type is treated as text, and an unknown type also falls to the default
        // text input.
        String type = field.getType() == null ? "text" : field.getType();
        switch (type) {
            case "image":
                return buildImageField(inflater, container, field);
            case "checkbox":
                return buildCheckboxField(inflater, container, field);
            case "select":
                return buildSelectField(inflater, container, field);
            case "multiselect":
                return buildMultiSelectField(inflater, container, field);
            case "date":
                return buildDateField(inflater, container, field);
            default:
                return buildTextField(inflater, container, field, type);
        }
    }

    private String labelOf(Field field) {
        String label = field.getLabel() == null ? "" : field.getLabel();
        // Required fields get a trailing asterisk: a non-nullable label "Name" becomes "Name *".
        return field.isNullable() ? label : label + " *";
    }

    private String currentString(Field field) {
        return field.getCurrentValue() == null ? "" : field.getCurrentValue().toString();
    }

    private View buildTextField(LayoutInflater inflater, ViewGroup container, final Field field, String type) {
        View view = inflater.inflate(R.layout.signup_field_text, container, false);
        TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.signup_field_text_layout);
        EditText editText = (EditText) view.findViewById(R.id.signup_field_text_input);
        inputLayout.setHint(labelOf(field));
        switch (type) {
            case "email":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "password":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "number":
                // Allows decimals and a sign, so a value such as "-3.5" can be typed.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
        }
        editText.setText(currentString(field));
        // Set after the prefill, so that filling the view does not count as an edit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke updates the Field, which is what populateJsonSubscriber later
                // reads.
                field.setCurrentValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    /**
     * A checkbox holds "1" when ticked and "0" when not.
     */
    private View buildCheckboxField(LayoutInflater inflater, ViewGroup container, final Field field) {
        View view = inflater.inflate(R.layout.signup_field_checkbox, container, false);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.signup_field_checkbox_input);
        checkBox.setText(labelOf(field));
        String value = currentString(field);
        // A stored "1" or "true" in any case ticks the box; anything else, empty included, leaves
        // it unticked.
        checkBox.setChecked(value.equals("1") || value.equalsIgnoreCase("true"));
        // Normalised right away, so an untouched checkbox holds "0" rather than the raw stored
        // text; populateJsonSubscriber treats anything but "1" as empty.
        field.setCurrentValue(checkBox.isChecked() ? "1" : "0");
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                field.setCurrentValue(isChecked ? "1" : "0");
            }
        });
        return view;
    }

    /**
     * The first row of the spinner is empty and means no choice.
     */
    private View buildSelectField(LayoutInflater inflater, ViewGroup container, final Field field) {
        View view = inflater.inflate(R.layout.signup_field_select, container, false);
        ((TextView) view.findViewById(R.id.signup_field_select_label)).setText(labelOf(field));
        Spinner spinner = (Spinner) view.findViewById(R.id.signup_field_select_input);
        List<String> labels = new ArrayList<>();
        labels.add("");
        // getValues holds the shown labels and getSelectValues the value sent for each, at the
        // same index; the empty first row shifts every position by one.
        labels.addAll(field.getValues());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // With select values [m, f] and current value "f" the index is 1, so row 2 is selected; an
        // unknown or empty value leaves the empty row showing.
        int index = field.getSelectValues().indexOf(currentString(field));
        if (index >= 0) {
            spinner.setSelection(index + 1, false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position <= 0) {
                    // Selecting the empty row of a never-filled field leaves it unset.
                    if (field.getCurrentValue() != null) {
                        field.setCurrentValue("");
                    }
                } else {
                    // Position 1 is the first select value, so the index is shifted back by one.
                    field.setCurrentValue(field.getSelectValues().get(position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    /**
     * The value is the JSON array string of the chosen select values, e.g. ["a","b"].
     */
    private View buildMultiSelectField(LayoutInflater inflater, ViewGroup container, final Field field) {
        View view = inflater.inflate(R.layout.signup_field_multiselect, container, false);
        ((TextView) view.findViewById(R.id.signup_field_multiselect_label)).setText(labelOf(field));
        final TextView summary = (TextView) view.findViewById(R.id.signup_field_multiselect_value);
        // Filled before any choice so that the row already reflects a prefilled value.
        showMultiSelectSummary(field, summary);
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current JSON array string; its callback stores the new
                // choice as a JSON array and refreshes the summary.
                MultiSelectDialogFragment dialog = MultiSelectDialogFragment.create(field, currentString(field), new Callback<ArrayList<String>>() {
                    @Override
                    public void call(ArrayList<String> chosen) {
                        field.setCurrentValue(new JSONArray(chosen).toString());
                        me.showMultiSelectSummary(field, summary);
                    }
                });
                // Shown with the framework fragment manager, tagged per field name so that each
                // multiselect field has its own dialog tag.
                dialog.show(me.getFragmentManager(), "multi_select_" + field.getFieldName());
            }
        });
        return view;
    }

    /**
     * Maps each stored value back to its label through the shared index of getSelectValues and
     * getValues, dropping values that are no longer offered; for example values [x, y], labels [X,
     * Y] and stored ["y"] show "Y".
     */
    private void showMultiSelectSummary(Field field, TextView summary) {
        List<String> chosenLabels = new ArrayList<>();
        String value = currentString(field);
        if (!value.isEmpty()) {
            try {
                JSONArray chosen = new JSONArray(value);
                for (int i = 0; i < chosen.length(); i++) {
                    int index = field.getSelectValues().indexOf(chosen.optString(i));
                    if (index >= 0) {
                        chosenLabels.add(field.getValues().get(index));
                    }
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
        if (chosenLabels.isEmpty()) {
            summary.setText(R.string.signup_choose);
        } else {
            summary.setText(TextUtils.join(", ", chosenLabels));
        }
    }

    /**
     * The value is the chosen day as yyyy-MM-dd.
     */
    private View buildDateField(LayoutInflater inflater, ViewGroup container, final Field field) {
        View view = inflater.inflate(R.layout.signup_field_date, container, false);
        ((TextView) view.findViewById(R.id.signup_field_date_label)).setText(labelOf(field));
        final TextView dateView = (TextView) view.findViewById(R.id.signup_field_date_value);
        String value = currentString(field);
        if (value.isEmpty()) {
            dateView.setText(R.string.signup_choose);
        } else {
            dateView.setText(value);
        }
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                String current = currentString(field);
                // Only a value that begins with yyyy-MM-dd seeds the picker; anything else opens
                // it on today.
                if (current.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                    // Calendar months are zero-based: "1990-07-15" sets year 1990, month 6, day
                    // 15.
                    calendar.set(Integer.parseInt(current.substring(0, 4)), Integer.parseInt(current.substring(5, 7)) - 1, Integer.parseInt(current.substring(8, 10)));
                }
                new DatePickerDialog(me, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        // The picker's month is zero-based too, hence the plus one; Locale.US
                        // keeps the digits ASCII whatever the device language.
                        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        field.setCurrentValue(date);
                        dateView.setText(date);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return view;
    }

    /**
     * Shows the current image (the subscriber's picture for base64_image, else the Base64 value,
     * else the default picture); a tap picks a new one from the gallery.
     */
    private View buildImageField(LayoutInflater inflater, ViewGroup container, final Field field) {
        View view = inflater.inflate(R.layout.signup_field_image, container, false);
        ((TextView) view.findViewById(R.id.signup_field_image_label)).setText(labelOf(field));
        final ImageView imageView = (ImageView) view.findViewById(R.id.signup_field_image_input);

        Bitmap bitmap = null;
        // For the subscriber's own picture the stored bitmap is preferred over decoding the Base64
        // value.
        if ("base64_image".equals(field.getFieldName()) && Subscriber.getInstance().isLogged()) {
            bitmap = Subscriber.getInstance().getBitmapImage();
        }
        String value = currentString(field);
        if (bitmap == null && !value.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(value, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.circular_default_profile_image);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    // Parked before starting so that onActivityResult knows which field and view
                    // the answer belongs to.
                    me.pendingImageField = field;
                    me.pendingImageView = imageView;
                    me.startActivityForResult(Intent.createChooser(intent, field.getLabel()), PICK_IMAGE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    me.pendingImageField = null;
                    me.pendingImageView = null;
                    Toast.makeText(me, R.string.signup_no_image_picker, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        Field field = pendingImageField;
        ImageView imageView = pendingImageView;
        // Cleared before any check, so a cancelled or failed pick can never be applied to a later
        // answer.
        pendingImageField = null;
        pendingImageView = null;
        // Nothing changes when the pick was cancelled, returned no URI, or no field was waiting
        // for it.
        if (resultCode != RESULT_OK || data == null || data.getData() == null || field == null) {
            return;
        }
        Bitmap bitmap = readScaledBitmap(data.getData());
        if (bitmap == null) {
            Toast.makeText(this, R.string.signup_image_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 90, then Base64.DEFAULT, which breaks the text into lines; that text
        // becomes the field value and is sent as it is.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        field.setCurrentValue(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
        // Available to subclasses through the protected field; it holds the last picked image,
        // whichever image field it came from.
        profileBitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Decodes the picked image, sampled down so that its longest side is about MAX_IMAGE_SIZE.
     */
    private Bitmap readScaledBitmap(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the width and height, without allocating any pixels.
            bounds.inJustDecodeBounds = true;
            InputStream boundsStream = getContentResolver().openInputStream(uri);
            if (boundsStream == null) {
                return null;
            }
            BitmapFactory.decodeStream(boundsStream, null, bounds);
            // The first pass consumes the stream, so the image is opened a second time for the
            // real decode.
            boundsStream.close();

            int sampleSize = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // Doubles while one more halving still leaves at least MAX_IMAGE_SIZE: a 3000 px side
            // gives 1500 then 750, so it stops at 2 and decodes about 1500 px. Images under 1600
            // px, or with unreadable bounds (-1), stay at 1.
            while (longest / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            InputStream stream = getContentResolver().openInputStream(uri);
            if (stream == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Checks the form and collects its values into fieldsInput. Returns "" when every required
     * field is filled and every e-mail is valid, otherwise the text of the first problem.
     */
    protected String populateJsonSubscriber() {
        // Built into fresh objects and stored in fieldsInput only when every field passes, so a
        // failed check leaves the previous fieldsInput as it was.
        JSONObject input = new JSONObject();
        JSONObject info = new JSONObject();
        for (Field field : formFields) {
            String value = currentString(field);
            String type = field.getType() == null ? "text" : field.getType();
            if (type.equals("email")) {
                // E-mails are trimmed and lower-cased before checking and sending, as the login
                // screen does.
                value = value.trim().toLowerCase();
            }
            // Empty means blank text, an unticked checkbox (anything but "1") or an empty
            // multiselect array; a required checkbox holding "0" therefore fails.
            boolean empty = value.trim().isEmpty()
                    || (type.equals("checkbox") && !value.equals("1"))
                    || (type.equals("multiselect") && value.trim().equals("[]"));
            if (empty && !field.isNullable()) {
                // Fields are checked in form order, and the first failure ends the check.
                return getString(R.string.signup_required_field_format, field.getLabel());
            }
            // An empty optional e-mail skips the pattern check and is still sent as "".
            if (type.equals("email") && !value.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                return getString(R.string.signup_invalid_email_format, field.getLabel());
            }
            // An image field left empty keeps the stored picture.
            if (type.equals("image") && value.isEmpty()) {
                continue;
            }
            try {
                // A name listed in SUBSCRIBER_KEYS, such as "name", goes at the top level; a field
                // named "city" would go into info.
                if (SUBSCRIBER_KEYS.contains(field.getFieldName())) {
                    input.put(field.getFieldName(), value);
                } else {
                    info.put(field.getFieldName(), value);
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
        // The info object is added only when it has at least one entry.
        if (info.length() > 0) {
            try {
                input.put("info", info);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
        fieldsInput = input;
        return "";
    }

    /**
     * A snackbar on the anchor, red for errorCode and in the primary colour for successCode.
     */
    protected void showSnackbar(String message, int code, View anchor) {
        if (anchor == null) {
            // Without an anchor view the message is shown as a long toast instead.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, code == errorCode ? R.color.signup_snackbar_error : R.color.colorPrimary));
        // The text view is looked up by the design library's id; when it is not found, the default
        // text styling stays.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.textColorSnackBar));
            // Lets long texts, such as the server message onCreate appends on a new line, show on
            // up to four lines.
            textView.setMaxLines(4);
        }
        snackbar.show();
    }

    protected void finishWithResult() {
        // LoginActivity's onActivityResult reads this RESULT_OK as a registration that has also
        // logged in, and finishes in turn.
        setResult(RESULT_OK);
        finish();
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
