/*
 * Shows a fidelity card's profile for a scanned code and lets staff change its credit. onCreate
 * reads the code, and loadFidelityProfile fetches the profile through OptimumProxy and fills in
 * the holder, credit, card id and the past operations done by the current merchant. The add and
 * subtract buttons open showDialog, whose confirm leads, sometimes through a second confirmation
 * dialog, to performOperation. performOperation fetches the profile again, works out a change in
 * hundredths and posts it; on success it refreshes the credit, the operations list and the
 * charge-discount panel. The card code and both buttons are shared across these callbacks, and the
 * buttons are disabled while an operation runs.
 */
package com.pelsavik.optimum.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavik.android.OGJsonObject;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.CircularNetworkImageView;
import com.pelsavik.optimum.android.helper.gson.Esercente;
import com.pelsavik.optimum.android.helper.gson.Operation;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FidelityProfileActivity extends AppCompatActivity {
    /**
     * Card code taken from the "fidelity_code" extra in onCreate; every profile fetch and every
     * post uses it as the card number.
     */
    String qrContent;
    /**
     * Both buttons are assigned only inside the first profile callback, so they stay null until a
     * profile has loaded.
     */
    Button addCreditButton;
    Button subCreditButton;
    /**
     * Operation type for setting discount_to_charge; unlike the add, sub and discount types it is
     * a fixed string, not a string resource.
     */
    private String OPERATION_TYPE_CHANGE_CHARGE_DISCOUNT = "CHANGE_CHARGE_DISCOUNT";

    /**
     * The toolbar's up arrow (android.R.id.home) acts like the back key; any other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById, and qrContent must be read before
        // loadFidelityProfile, because the fetch sends it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fidelity_profile);

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // only enabled when a bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        qrContent = getIntent().getStringExtra("fidelity_code");

        loadFidelityProfile();
    }

    /**
     * Fetches the profile once and renders it. A null result shows the not-found panel; otherwise
     * labels, buttons and visibility are chosen from the card type and the intent flags, and the
     * loader is swapped for the profile layout.
     */
    private void loadFidelityProfile(){
        OptimumProxy.getInstance().startLoadFidelityProfile(this, qrContent, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject fidelityProfile) {
                if (fidelityProfile == null){
                    findViewById(R.id.fidelity_not_found).setVisibility(View.VISIBLE);
                    findViewById(R.id.fidelity_profile_layout).setVisibility(View.GONE );
                    findViewById(R.id.fidelity_profile_loader).setVisibility(View.GONE);
                }else{
                    String imageUrl = "";
                    String name = "";

                    TextView nameView = (TextView) findViewById(R.id.fidelity_profile_name);
                    final TextView creditTextView = (TextView) findViewById(R.id.fidelity_profile_credit_textview);
                    final TextView creditView = (TextView) findViewById(R.id.fidelity_profile_credit);
                    TextView fidelityIdView = (TextView) findViewById(R.id.fidelity_profile_id);
                    addCreditButton = (Button) findViewById(R.id.fidelity_profile_add_credit_button);
                    subCreditButton = (Button) findViewById(R.id.fidelity_profile_sub_credit_button);

                    // With no subscriber object the image url and name stay empty, so no image is
                    // loaded and the name view is blank.
                    JSONObject currentSubscriber = fidelityProfile.optJSONObject("subscriber");
                    if (currentSubscriber != null){
                        if(currentSubscriber.has("image")){
                            imageUrl = currentSubscriber.optJSONObject("image").optString("url", "");
                        }
                        // Missing name parts become empty strings, so a subscriber with neither
                        // part shows a single space.
                        name = currentSubscriber.optString("name", "") + " " + currentSubscriber.optString("surname", "");
                    }
                    // The raw amount string is kept for makeCreditReadable, which formats it
                    // according to the card type.
                    final String credit = fidelityProfile.optString("amount", "");
                    String fidelityID = fidelityProfile.optString("card_number", "");
                    final String fidelity_type = fidelityProfile.optString("type", "");
                    IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
                    String realCreditString = fidelityManager.makeCreditReadable(fidelity_type, credit);

                    // The "discount" type gets its own labels and no subtract button; "points",
                    // "charge_discount" and "gift" share the points labels; "intpoints" has its
                    // own; any other type keeps the layout's default texts.
                    if (fidelity_type.equals("discount")){
                        creditTextView.setText(getResources().getString(R.string.fidelity_operation_discount_textview) + " ");
                        addCreditButton.setText(getResources().getString(R.string.fidelity_operation_discount_button) + " ");
                        subCreditButton.setVisibility(View.GONE);
                    } else if (fidelity_type.equals("points") || "charge_discount".equals(fidelity_type) || fidelity_type.equals("gift")) {
                        creditTextView.setText(getResources().getString(R.string.fidelity_operation_points_textview) + " ");
                        addCreditButton.setText(getResources().getString(R.string.fidelity_operation_points_add_button) + " ");
                        subCreditButton.setText(getResources().getString(R.string.fidelity_operation_points_sub_button) + " ");
                    } else if (fidelity_type.equals("intpoints")){
                        creditTextView.setText(getResources().getString(R.string.fidelity_operation_intpoints_textview) + " ");
                        addCreditButton.setText(getResources().getString(R.string.fidelity_operation_intpoints_add_button) + " ");
                        subCreditButton.setText(getResources().getString(R.string.fidelity_operation_intpoints_sub_button) + " ");
                    }

                    fidelityID = fidelityManager.makeIDReadable(fidelityID);

                    CircularNetworkImageView profileImage = (CircularNetworkImageView) findViewById(R.id.fidelity_profile_image);
                    // An empty url skips loading and leaves the view's default image; otherwise
                    // the fixed suffix is joined straight onto the stored url.
                    if (!imageUrl.equals("")) {
                        profileImage.setImageUrl(imageUrl+"290X290Fcropped.jpg", OptimumProxy.getInstance().getImageLoader());
                    }

                    nameView.setText(name);
                    creditView.setText(realCreditString);

                    // When converted credit is shown, the readable credit gets the euro label and
                    // the raw amount is parsed as an integer for the line below, so an amount of
                    // "250" is shown as 250.
                    if (OptimumApplication.getInstance().getFidelityManager().mustShowConvertedCredit()) {
                        realCreditString = realCreditString + " " + getResources().getString(R.string.euro);
                        creditView.setText(realCreditString);

                        TextView convertedCredit = (TextView) findViewById(R.id.fidelity_profile_show_converted_credit);
                        convertedCredit.setText(getResources().getString(R.string.converted_credit_description) + " " + String.valueOf(Integer.parseInt(credit)));
                        convertedCredit.setVisibility(View.VISIBLE);
                    }

                    fidelityIdView.setText("ID: "+fidelityID);

                    // Without the extended permission the photo and id line are hidden and the
                    // name view shows only the id as masked by fidelityIDForPrivacy, so the
                    // holder's name is not shown.
                    if (!Subscriber.getInstance().hasFidelityListExtendedPermission()){
                        profileImage.setVisibility(View.GONE);
                        fidelityIdView.setVisibility(View.GONE);
                        nameView.setText("ID: "+fidelityManager.fidelityIDForPrivacy(fidelityID));
                    }

                    scheduleRefreshCredit();

                    // On this first load the operations layout is empty, so every filtered
                    // operation is appended.
                    loadPreviousOperations(fidelityProfile);

                    // Discount cards open the discount dialog; the points-like types open the add
                    // dialog with the operation type put into the message, except
                    // "charge_discount", which has its own message.
                    addCreditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fidelity_type.equals("discount")){
                                String operationType = getResources().getString(R.string.operation_type_discount);
                                showDialog(FidelityProfileActivity.this, "", getResources().getString(R.string.fidelity_operation_discount_dialog), operationType).show();
                            } else if (fidelity_type.equals("intpoints") || fidelity_type.equals("points") || "charge_discount".equals(fidelity_type) || fidelity_type.equals("gift")) {
                                String operationType = getResources().getString(R.string.operation_type_add);
                                String message = String.format(getResources().getString(R.string.fidelity_operation_add_sub_dialog), operationType);
                                if ("charge_discount".equals(fidelity_type)) {
                                    message = getResources().getString(R.string.fidelity_operation_charge_discount_add_dialog);
                                }
                                showDialog(FidelityProfileActivity.this, "",
                                        message,
                                        operationType

                                ).show();
                            }
                        }
                    });

                    // Only the points-like types react to subtract; for other types a click does
                    // nothing.
                    subCreditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fidelity_type.equals("intpoints") || fidelity_type.equals("points") || "charge_discount".equals(fidelity_type) || fidelity_type.equals("gift")) {
                                String operationType = getResources().getString(R.string.operation_type_sub);
                                showDialog(FidelityProfileActivity.this, "",
                                        String.format(
                                                getResources().getString(R.string.fidelity_operation_add_sub_dialog),
                                                operationType
                                        ),
                                        operationType
                                ).show();
                            }
                        }
                    });

                    // The operations panel appears only if the intent enables adding or
                    // subtracting, and each button is shown on its own flag; discount cards never
                    // get the subtract button, even when "enable_sub" is set.
                    if (getIntent().getBooleanExtra("enable_add", false) || getIntent().getBooleanExtra("enable_sub", false)) {
                        findViewById(R.id.fidelity_profile_operations_layout).setVisibility(View.VISIBLE);

                        if (getIntent().getBooleanExtra("enable_add", false)) {
                            findViewById(R.id.fidelity_profile_add_credit_button).setVisibility(View.VISIBLE);
                        }
                        if (getIntent().getBooleanExtra("enable_sub", false) && !fidelity_type.equals("discount")) {
                            findViewById(R.id.fidelity_profile_sub_credit_button).setVisibility(View.VISIBLE);
                        }
                    }

                    // The loader is swapped for the profile layout only after every field has been
                    // filled.
                    findViewById(R.id.fidelity_profile_loader).setVisibility(View.GONE);
                    findViewById(R.id.fidelity_profile_layout).setVisibility(View.VISIBLE);
                }

                // Runs for both outcomes; with a null profile it only hides the charge-discount
                // panel.
                refreshChargeDiscountData(fidelityProfile);

            }
        });
    }

    /**
     * Builds one row per operation done by the current merchant and adds it to the operations
     * layout. The same method serves the first load and each successful post, and it tells the two
     * apart by whether the layout already has rows.
     */
    private void loadPreviousOperations(JSONObject fidelityProfile){
        ViewGroup mainLayout = (ViewGroup) findViewById(R.id.fidelity_profile_previous_operations_layout);
        String executorImageUrl = "";
        String opExecutor = "";
        JSONArray previousOp = fidelityProfile.optJSONArray("operations");
        String fidelity_type = fidelityProfile.optString("type", "");

        if (previousOp != null){
            // Filtering first means the index used below counts only this merchant's operations.
            previousOp = filterByOperationExecutor(previousOp);
            int maxOp = previousOp.length();
            boolean firstCall = true;
            // On later calls only the newest operation is prepended
            if (mainLayout.getChildCount() != 0) {
                // With rows already present, only index 0 of the filtered array is rendered, and
                // it is inserted at position 0 further down.
                maxOp = 1;
                firstCall = false;
            }
            for (int i = 0; i < maxOp; i++) {
                JSONObject currentOperation = previousOp.optJSONObject(i);
                JSONObject currentOpSubscriber = currentOperation.optJSONObject("subscriber");
                JSONObject currentEsercente = null;
                if (currentOpSubscriber != null) {
                    currentEsercente = currentOpSubscriber.optJSONObject("esercente");
                }
                int currentEsercenteId = -1;
                if (currentEsercente != null) {
                    currentEsercenteId = currentEsercente.optInt("esercente_id", -1);
                }
                if (Subscriber.getInstance().getEsercenteId() == currentEsercenteId) {
                    // Reset for each row so an operation without a subscriber does not take the
                    // previous row's image or name.
                    executorImageUrl = "";
                    opExecutor = "";
                    if (currentOpSubscriber != null) {
                        if (currentOpSubscriber.has("image")) {
                            // The suffix is added only when an image exists; otherwise the row's
                            // image view gets an empty url.
                            executorImageUrl = currentOpSubscriber.optJSONObject("image").optString("url", "") + "290X290Fcropped.jpg";
                        }
                        opExecutor = currentOpSubscriber.optString("name", "") + " " + currentOpSubscriber.optString("surname", "");
                    }
                    String opAmount = currentOperation.optString("addendum", "");
                    String opDate = currentOperation.optString("created", "");
                    String opType = currentOperation.optString("op", "");

                    // Inflating with the parent but without attaching gives the row layout params
                    // of the parent's type, which setMargins needs in order to act.
                    LinearLayout previousOpTemplate = (LinearLayout) getLayoutInflater().inflate(R.layout.previous_operation_item, mainLayout, false);

                    setMargins(previousOpTemplate, 0, 0, 0, 15);

                    TextView executorNameView = (TextView) previousOpTemplate.findViewById(R.id.previous_operation_executor_name);
                    TextView opAmountView = (TextView) previousOpTemplate.findViewById(R.id.previous_operation_operation_amount);
                    TextView opDateView = (TextView) previousOpTemplate.findViewById(R.id.previous_operation_operation_date);
                    TextView opHourView = (TextView) previousOpTemplate.findViewById(R.id.previous_operation_operation_hour);
                    CircularNetworkImageView executorImageView = (CircularNetworkImageView) previousOpTemplate.findViewById(R.id.previous_operation_executor_image);

                    executorImageView.setImageUrl(executorImageUrl, OptimumProxy.getInstance().getImageLoader());
                    executorNameView.setText(opExecutor);
                    IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
                    // Every row is formatted with the profile's card type, not a per-operation
                    // type; only "add" operations get a leading plus sign, and other types show
                    // the amount as the manager formats it.
                    String realCreditString = fidelityManager.makeCreditReadable(fidelity_type, opAmount);
                    if (opType.equals("add")) {
                        realCreditString = "+" + realCreditString;
                    }
                    opAmountView.setText(realCreditString);

                    Date date = null;
                    try {
                        // The "created" text is parsed with Post.DateFormatter, then shown as
                        // day/month/year and 24-hour time in the device's default time zone.
                        date = Post.DateFormatter.parse(opDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    String readableDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
                    String readableHour = new SimpleDateFormat("HH:mm").format(date);

                    opDateView.setText(readableDate);
                    opHourView.setText(readableHour);

                    // The first call appends in array order; later calls put the new row at the
                    // top.
                    if (firstCall) {
                        mainLayout.addView(previousOpTemplate);
                    } else {
                        mainLayout.addView(previousOpTemplate, 0);
                    }
                }
            }
        }
    }
    /**
     * Returns a new array holding only the operations whose subscriber.esercente.esercente_id
     * equals the current merchant id, in their original order. A missing subscriber or esercente
     * counts as id -1, which matches only if the current id is also -1. An empty input gives an
     * empty array.
     */
    public static JSONArray filterByOperationExecutor(JSONArray previousOp) {
        JSONArray filteredPreviousOp = new JSONArray();
        for (int i = 0; i < previousOp.length(); i++) {
            JSONObject currentOperation = previousOp.optJSONObject(i);
            JSONObject currentOpSubscriber = currentOperation.optJSONObject("subscriber");
            JSONObject currentEsercente = null;
            if (currentOpSubscriber != null) {
                currentEsercente = currentOpSubscriber.optJSONObject("esercente");
            }
            int currentEsercenteId = -1;
            if (currentEsercente != null) {
                currentEsercenteId = currentEsercente.optInt("esercente_id", -1);
            }
            if (Subscriber.getInstance().getEsercenteId() == currentEsercenteId) {
                filteredPreviousOp.put(currentOperation);
            }
        }

        return filteredPreviousOp;
    }

    /**
     * Applies the same merchant rule to parsed Operation objects, going through executor, then
     * esercente, then id, with -1 when either link is missing; the input list is left unchanged.
     */
    public static List<Operation> filterByOperationExecutor(List<Operation> previousOp){
        List<Operation> filteredPreviousOp = new ArrayList<>();
        for (int i = 0; i < previousOp.size(); i++) {
            Operation currentOperation = previousOp.get(i);
            Esercente currentEsercente = null;
            if (currentOperation.getExecutor() != null) {
                currentEsercente = currentOperation.getExecutor().getEsercente();
            }
            int currentEsercenteId = -1;
            if (currentEsercente != null) {
                currentEsercenteId = currentEsercente.getEsercenteId();
            }
            if (Subscriber.getInstance().getEsercenteId() == currentEsercenteId) {
                filteredPreviousOp.add(currentOperation);
            }
        }
        return filteredPreviousOp;
    }

    /**
     * Margins are in pixels and apply only when the view's params are MarginLayoutParams; for any
     * other params the view is left unchanged. requestLayout makes the new margins take effect.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    private void scheduleRefreshCredit(){
    }

    /**
     * Fetches the profile again and updates only the credit texts. The credit container stops
     * accepting taps and shows the loading text until the answer arrives, and both outcomes
     * restore the tap-to-load text and clickability.
     */
    private void refreshCredit(){
        findViewById(R.id.fidelity_profile_credit_container).setClickable(false);
        final TextView touchToLoad = (TextView) findViewById(R.id.fidelity_profile_touch_to_load);
        touchToLoad.setText(getResources().getString(R.string.fidelity_profile_loading));

        final TextView creditView = (TextView) findViewById(R.id.fidelity_profile_credit);
        OptimumProxy.getInstance().startLoadFidelityProfile(this, qrContent, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject fidelityProfile) {
                if (fidelityProfile == null) {
                    touchToLoad.setText(getResources().getString(R.string.fidelity_profile_touch_to_load));
                    findViewById(R.id.fidelity_profile_credit_container).setClickable(true);
                    return;
                }
                String credit = fidelityProfile.optString("amount");
                String fidelityType = fidelityProfile.optString("type");

                IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
                String realCreditString = fidelityManager.makeCreditReadable(fidelityType, credit);
                creditView.setText(realCreditString);

                // Only the converted line's text changes here; its visibility was already set
                // during the first load.
                if (OptimumApplication.getInstance().getFidelityManager().mustShowConvertedCredit()) {
                    realCreditString = realCreditString + " " + getResources().getString(R.string.euro);
                    creditView.setText(realCreditString);

                    TextView convertedCredit = (TextView) findViewById(R.id.fidelity_profile_show_converted_credit);
                    convertedCredit.setText(getResources().getString(R.string.converted_credit_description) + " " + String.valueOf(Integer.parseInt(credit)));
                }

                touchToLoad.setText(getResources().getString(R.string.fidelity_profile_touch_to_load));
                findViewById(R.id.fidelity_profile_credit_container).setClickable(true);
            }
        });
    }

    /**
     * Same dialog with an empty amount field.
     */
    private AlertDialog showDialog(Activity activity, CharSequence title, CharSequence message, final String operationType) {
        return showDialog(activity, title, message, operationType, null);
    }

    /**
     * Shows an amount dialog and returns it already shown. Confirm turns a comma into a dot and
     * parses a Float; a parse failure closes the dialog and shows the invalid-format modal. The
     * value is rounded half up to two decimals, e.g. "2,346" becomes 2.35. That value goes to
     * performOperation either at once or, when the manager asks for double checks, after a second
     * confirmation.
     */
    private AlertDialog showDialog(Activity activity, CharSequence title, CharSequence message, final String operationType, Double defaultValue) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(title);
        dialog.setMessage(message);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        params.setMargins(30, 20, 30, 10);

        final EditText creditText = new EditText(activity);
        // Only digits, dot and comma can be typed, so a minus sign cannot be entered.
        creditText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        creditText.setHint(getResources().getString(R.string.fidelity_profile_operation_dialog_hint));
        creditText.setHintTextColor(getResources().getColor(R.color.textColorHintDark));
        creditText.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));
        // Selecting all on focus lets typing replace a prefilled default instead of adding to it.
        creditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    creditText.selectAll();
                }
            }
        });

        if (defaultValue != null) {
            // The pattern has no grouping and at most three fraction digits, so 15.0 shows as "15"
            // and 12.5 as "12,5" once the dot becomes a comma; the parse on confirm turns the
            // comma back into a dot.
            NumberFormat nf = new DecimalFormat("##.###");
            String defaultValueStr = nf.format(defaultValue);
            defaultValueStr = defaultValueStr.replace(".", ",");
            creditText.setText(defaultValueStr);
        }

        linearLayout.addView(creditText, params);

        dialog.setView(linearLayout);

        // Kept so the click listener can pass this activity to the invalid-format modal.
        final FidelityProfileActivity activity1 = this;
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int i) {
                Float credit;
                try {
                    credit = Float.valueOf(creditText.getText().toString().replace(",","."));
                } catch (NumberFormatException e) {
                    dialog.dismiss();
                    OptimumApplication.getInstance().shoModal(activity1, null,
                            R.string.formato_non_valido, null);
                    return;
                }
                if (credit != null && !credit.equals(0)){
                    final float fCredit = new BigDecimal(credit).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();


                    IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
                    // The second dialog shows the signed amount: add as +12.50, sub negated as
                    // -12.50, discount as a whole percent such as "15%". Any other type, such as
                    // the charge-discount change, keeps the first signed form. Only its confirm
                    // runs the operation.
                    if(fidelityManager.mustDoubleCheckOperations()){
                        AlertDialog.Builder doubleCheckDialog = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.double_check_alert_title));
                        String msg = String.format("%s %+.2f", getResources().getString(R.string.double_check_alert_description), fCredit);
                        if(operationType.equals(getResources().getString(R.string.operation_type_add))){
                            msg = String.format("%s %+.2f", getResources().getString(R.string.double_check_alert_description), fCredit);;
                        } else if (operationType.equals(getResources().getString(R.string.operation_type_sub))) {
                            msg = String.format("%s %+.2f", getResources().getString(R.string.double_check_alert_description), -1*fCredit);;
                        } else if (operationType.equals(getResources().getString(R.string.operation_type_discount))) {
                            msg = String.format("%s %.0f%%", getResources().getString(R.string.double_check_alert_description), fCredit);;
                        }

                        doubleCheckDialog.setMessage(msg);
                        doubleCheckDialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performOperation(fCredit, operationType);
                            }
                        });
                        doubleCheckDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                            }
                        });

                        doubleCheckDialog.show();
                    } else {
                        performOperation(fCredit, operationType);
                    }
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        return dialog.show();
    }

    /**
     * Fetches the profile again, turns the entered value into a signed change in hundredths, and
     * posts it. For example, add 12.5 gives 1250, capped at getMaxOperationAmount; subtract 12.5
     * from a balance of 800 gives -800, so the balance never drops below zero; a discount of 15 on
     * a current 1000 gives 1500 - 1000 = 500.
     */
    private void performOperation(final Float newCredit, final String operationType){
        if (newCredit != null && !newCredit.equals(0)){
            // Both buttons stay disabled while the fetch and post run, so no second operation can
            // start. They are enabled again after the post answers, at once when there is
            // nothing to post, or after an amount is refused.
            addCreditButton.setEnabled(false);
            subCreditButton.setEnabled(false);

            OptimumProxy.getInstance().startLoadFidelityProfile(this, qrContent, new OptimumProxy.JsonResultCallback() {
                @Override
                public void call(JSONObject fidelityProfile) {
                    // A failed fetch re-enables the buttons and posts nothing.
                    if (fidelityProfile == null) {
                        addCreditButton.setEnabled(true);
                        subCreditButton.setEnabled(true);
                        return;
                    }
                    String credit = fidelityProfile.optString("amount");
                    String fidelityType = fidelityProfile.optString("type");

                    long addendum = 0;
                    IFidelityManager fidelityManager = OptimumApplication.getInstance().getFidelityManager();
                    // Add or sub on a type outside the points-like set leaves the change at 0, so
                    // nothing is posted.
                    if (operationType.equals(getResources().getString(R.string.operation_type_add)) || operationType.equals(getResources().getString(R.string.operation_type_sub))) {
                        if (fidelityType.equals("intpoints") || fidelityType.equals("points") || "charge_discount".equals(fidelityType) || fidelityType.equals("gift")) {
                            if (fidelityType.equals("intpoints")) {
                                // A value with a fraction, such as 2.5 % 1 = 0.5, is refused for
                                // integer-point cards before anything is sent.
                                if (newCredit % 1 > 0){
                                    OptimumApplication.getInstance().showError(R.string.fidelity_type_integerpoints_error);
                                    addCreditButton.setEnabled(true);
                                    subCreditButton.setEnabled(true);
                                    return;
                                }
                            }
                            if (operationType.equals(getResources().getString(R.string.operation_type_add))) {
                                addendum = (long) (100 * newCredit);
                                if (addendum > fidelityManager.getMaxOperationAmount()){
                                    addendum = fidelityManager.getMaxOperationAmount();
                                }
                            }
                            if (operationType.equals(getResources().getString(R.string.operation_type_sub))) {
                                // The amount to subtract is capped first; then the change is
                                // limited to the current balance, so the result is never below
                                // zero.
                                long newIntegerCredit = (long) (100 * newCredit);
                                if (newIntegerCredit > fidelityManager.getMaxOperationAmount()){
                                    newIntegerCredit = fidelityManager.getMaxOperationAmount();
                                }
                                if (Long.parseLong(credit) - newIntegerCredit >= 0) {
                                    addendum = -newIntegerCredit;
                                } else {
                                    addendum = -Long.parseLong(credit);
                                }
                            }
                        }
                    } else if (operationType.equals(getResources().getString(R.string.operation_type_discount))){
                        if (newCredit % 1 > 0){
                            OptimumApplication.getInstance().showError(R.string.fidelity_type_integerpoints_error);
                            addCreditButton.setEnabled(true);
                            subCreditButton.setEnabled(true);
                            return;
                        }
                        // Discounts are whole percentages from 0 to 100, stored in hundredths; the
                        // change is the new value times 100 minus the stored amount, so 10 becomes
                        // 1000.
                        if (newCredit >= 0 && newCredit <= 100){
                            if (newCredit*100 > Long.parseLong(credit)){
                                addendum = (long) (newCredit*100) - Long.parseLong(credit);
                            } else if (newCredit*100 < Long.parseLong(credit)) {
                                addendum =  -(Long.parseLong(credit) - (long) (newCredit*100));
                            } else {
                                addendum = 0;
                            }

                        } else {
                            OptimumApplication.getInstance().showError(R.string.operation_type_discount_error);
                            addCreditButton.setEnabled(true);
                            subCreditButton.setEnabled(true);
                            return;
                        }
                    } else if (OPERATION_TYPE_CHANGE_CHARGE_DISCOUNT.equals(operationType)) {
                        if (newCredit % 1 > 0){
                            OptimumApplication.getInstance().showError(R.string.fidelity_type_integerpoints_error);
                            addCreditButton.setEnabled(true);
                            subCreditButton.setEnabled(true);
                            return;
                        }
                        // The charge-discount value is sent as the whole percent itself, not times
                        // 100.
                        if (newCredit >= 0 && newCredit <= 100){
                            addendum = newCredit.intValue();
                        } else {
                            OptimumApplication.getInstance().showError(R.string.operation_type_discount_error);
                            addCreditButton.setEnabled(true);
                            subCreditButton.setEnabled(true);
                            return;
                        }
                    }

                    // A change of 0 is skipped because it would not change the balance, but a
                    // charge-discount change is always posted because 0 is a valid new value.
                    if (OPERATION_TYPE_CHANGE_CHARGE_DISCOUNT.equals(operationType) || addendum != 0){
                        OGJsonObject addendumToPost = new OGJsonObject();
                        addendumToPost.optPut("subscriber_id", Subscriber.getInstance().getId());
                        addendumToPost.optPut("session_token", Subscriber.getInstance().getSessionToken());
                        addendumToPost.optPut("card_number", qrContent);
                        addendumToPost.optPut("addendum", Long.toString(addendum));

                        if (OPERATION_TYPE_CHANGE_CHARGE_DISCOUNT.equals(operationType)) {
                            // For that type the same number is sent under "discount_to_charge" in
                            // place of "addendum".
                            addendumToPost.remove("addendum");
                            addendumToPost.optPut("discount_to_charge", Long.toString(addendum));
                        }

                        OptimumProxy.getInstance().postNewAddendumValue(FidelityProfileActivity.this, addendumToPost, new OptimumProxy.JsonResultCallback() {
                            @Override
                            public void call(JSONObject json) {
                                // On success "result" holds the updated profile: the credit is
                                // fetched again, the newest operation is added to the top of the
                                // list, and the charge-discount panel is redrawn. The buttons come
                                // back on in both cases.
                                boolean success = json.optBoolean("success", false);
                                if (success){
                                    refreshCredit();
                                    loadPreviousOperations(json.optJSONObject("result"));
                                    refreshChargeDiscountData(json.optJSONObject("result"));
                                }

                                addCreditButton.setEnabled(true);
                                subCreditButton.setEnabled(true);
                            }
                        });
                    } else {
                        addCreditButton.setEnabled(true);
                        subCreditButton.setEnabled(true);
                    }

                }
            });
        }
    }

    /**
     * Each call first hides the charge-discount panel and clears its click listener, so nothing
     * from an earlier profile stays. The panel is shown only for "charge_discount" cards, with the
     * discount_to_charge value, defaulting to 0, put into the label.
     */
    private void refreshChargeDiscountData(final JSONObject fidelityProfile) {
        final View chargeDiscountDataView = findViewById(R.id.fidelity_profile_charge_discount_data);

        chargeDiscountDataView.setVisibility(View.GONE);
        chargeDiscountDataView.setOnClickListener(null);
        if (fidelityProfile != null) {
            String fidelity_type = fidelityProfile.optString("type", "");
            if ("charge_discount".equals(fidelity_type)) {
                chargeDiscountDataView.setVisibility(View.VISIBLE);
                final String discountToChargeLabel =
                        String.format(getResources().getString(R.string.discount_to_charge_label_format),
                                fidelityProfile.optInt("discount_to_charge", 0));

                ((TextView) chargeDiscountDataView.findViewById(R.id.fidelity_profile_discount_to_charge)).setText(discountToChargeLabel);

                Subscriber subscriber = Subscriber.getInstance();
                // Only a logged-in subscriber with the change permission gets the change label and
                // a click that opens the amount dialog, prefilled with the current
                // discount_to_charge.
                if (subscriber != null && subscriber.isLogged() && subscriber.hasFidelityChangeDiscountToChargePermission()) {
                    chargeDiscountDataView.findViewById(R.id.fidelity_profile_discount_to_charge_change_label).setVisibility(View.VISIBLE);
                    final FidelityProfileActivity activity = this;
                    chargeDiscountDataView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String message = activity.getResources().getString(R.string.fidelity_operation_change_charge_discount_dialog);
                            activity.showDialog(activity, "",
                                    message,
                                    activity.OPERATION_TYPE_CHANGE_CHARGE_DISCOUNT,
                                    fidelityProfile.optDouble("discount_to_charge", 0)

                            );
                        }
                    });
                } else {
                    chargeDiscountDataView.findViewById(R.id.fidelity_profile_discount_to_charge_change_label).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The View parameter is not used; this public form just calls the private refresh.
     */
    public void refreshCredit(View view) {
        refreshCredit();
    }
}
