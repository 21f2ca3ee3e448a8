/*
 * Builds and pays for a parking stay (a Sosta) on one park, either as a new stay or as an
 * extension of an existing one. onViewCreated binds the views and then loads either the existing
 * stay from sostaUrl or the park from parkUrl; both paths fill the duration spinner, build or read
 * the sosta and call populateViews and updateSosta to render times and amounts. For a new stay the
 * park is reloaded every 15 seconds and the sosta rebuilt until the user presses pay, which stops
 * the polling and flips the ViewFlipper to the payment page. Each payment method starts another
 * activity under a fresh request code, and onActivityResult matches that code to continue with
 * placeSosta or sostaOk. The fields park, sosta, minStay, maxStay, currStay and amountInCents are
 * shared state: every spinner callback writes into sosta and then calls updateSosta to recompute
 * the labels and the amount.
 */
package com.pelsavik.optimum.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.pelsavik.android.CalendarUtils;
import com.pelsavik.android.Callback;
import com.pelsavik.android.SpinnerItemValue;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.LoginActivityIntent;
import com.pelsavik.optimum.android.events.ParkingPlatesIntent;
import com.pelsavik.optimum.android.events.SelectFidelityIntent;
import com.pelsavik.optimum.android.events.XPayIntent;
import com.pelsavik.optimum.android.helper.TeamSystemException;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;
import com.pelsavik.optimum.android.helper.parking.Sosta;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostPark;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;
import com.pelsavik.optimum.android.vertical.IFidelityManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingBuilderFragment extends Fragment {

    /**
     * Polling runnable for new stays; its run() compares itself with this field, so replacing or
     * nulling the field ends the chain it belongs to.
     */
    private Runnable handlerRunnable;
    /**
     * Countdown runnable; null means no countdown is running. startUpdateRemainingTime only
     * creates one when this is null, and a posted instance stops once it is no longer the value
     * held here.
     */
    private Runnable remainingTimeUpdater;
    /**
     * Set by stopUpdatePark and cleared by startReloadPark; the reload callback and onResume read
     * it to know whether polling was interrupted.
     */
    private boolean handlerRunnableStopped = false;

    /**
     * Step between spinner options in seconds: 60 * 15 = 900, so both spinners offer quarter-hour
     * steps.
     */
    private int spinnerIncrements = 60 * 15;

    private PostPark park;
    private Sosta sosta;

    private ViewFlipper flipper;

    private View mainLoader;
    private View setupBody;
    private TextView titleView;
    private TextView addressView;
    private TextView infoView;
    private NetworkImageView imageView;
    private TextView durationText;
    private Spinner durationSpinner;
    private ArrayAdapter<SpinnerItemValue> durationAdapter;
    private TextView startSosta;
    private TextView endSosta;
    private TextView startPayButton;
    private EditText targaEdit;
    private View remainingWrap;
    private TextView remainingText;

    private View extensionWrap;
    private Spinner extensionSpinner;
    private ArrayAdapter<SpinnerItemValue> extensionAdapter;

    private View paymentBody;
    private TextView payStartSosta;
    private TextView payEndSosta;
    private TextView payTarga;
    private TextView payAmount;
    private TextView payPoints;
    private TextView cancelPayButton;
    private TextView payWithFidelityButton;
    private TextView payWithXPayButton;
    private TextView payWithBraintreeButton;
    private TextView totalAmount;
    private View selectTargaButton;


    private String parkUrl;
    private String sostaUrl;

    /**
     * Stay limits in seconds, as requested with PostPark.TimeFormat.SECONDS; they stay null until
     * a park or stay has loaded, which updateSosta guards against.
     */
    private Float maxStay;
    private Float minStay;
    /**
     * Starts at 0 so the first createNewSosta clamps it up to minStay; afterwards updateSosta
     * copies the stay of the current sosta into it, so reloads keep the user's choice.
     */
    private Float currStay = 0f;

    /**
     * Amount of the latest period in cents, refreshed by updateSosta; startPay refuses values of
     * zero or less, and screens show it divided by 100.
     */
    private Float amountInCents;

    /**
     * Request codes obtained from getUniqueId when an activity is started; onActivityResult tells
     * its branches apart by comparing against them, and a null code matches nothing.
     */
    private Integer xPayRequestCode;
    private Integer fidelityRequestCode;
    private Integer requestCodeForPlate;
    private Integer braintreePaymentRequestCode;

    /**
     * Defaults to an empty list, in which case onViewCreated hides every payment button.
     */
    private List<Payments> allowedPayments = new ArrayList<>();

    /**
     * Factory that stores both URLs before the view exists; onViewCreated later decides the mode
     * from sostaUrl. A null list keeps the empty default.
     */
    public static ParkingBuilderFragment create(String parkUrl, String sostaUrl, List<Payments> allowedPayments){
        ParkingBuilderFragment fragment = new ParkingBuilderFragment();
        fragment.setParkUrl(parkUrl);
        fragment.serSostaUrl(sostaUrl);
        if(allowedPayments != null)
            fragment.allowedPayments = allowedPayments;
        return fragment;
    }

    public void setParkUrl(String url){
        this.parkUrl = url;
    }

    public void serSostaUrl(String url){
        this.sostaUrl = url;
    }



    /**
     * Only inflates the layout; attachToRoot is false because the fragment manager attaches the
     * returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parking_builder_fragment, container, false);
        return view;
    }

    /**
     * Binds every view and listener first and only then starts a load, because the load callbacks
     * write into these views; the flipper stays hidden behind mainLoader until a callback shows
     * it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Final alias so the anonymous listeners below can reach this fragment's fields.
        final ParkingBuilderFragment fragment = this;

        flipper = (ViewFlipper) view.findViewById(R.id.parking_builder_fragment_flipper);
        flipper.setVisibility(View.GONE);

        mainLoader = view.findViewById(R.id.main_loader);
        mainLoader.setVisibility(View.VISIBLE);


        setupBody = view.findViewById(R.id.parking_setup);

        titleView = (TextView) view.findViewById(R.id.parking_builder_fragment_title);

        addressView = (TextView) view.findViewById(R.id.parking_builder_fragment_address);
        infoView = (TextView) view.findViewById(R.id.parking_builder_fragment_info);
        imageView = (NetworkImageView) view.findViewById(R.id.parking_builder_fragment_image);

        durationText = (TextView) view.findViewById(R.id.parking_builder_fragment_duration);

        durationSpinner = (Spinner) view.findViewById(R.id.parking_builder_fragment_duration_spinner);
        durationAdapter = SpinnerItemValue.buildAdapter(getActivity(), new ArrayList<SpinnerItemValue>(), R.layout.large_spinner_item);
        durationSpinner.setAdapter(durationAdapter);
        // Picking a duration writes it into the sosta, re-renders times and amount, and rebuilds
        // the extension options from the chosen duration.
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                SpinnerItemValue item = (SpinnerItemValue) fragment.durationAdapter.getItem(position);
                // Items are built with an Integer value, so going through toString and
                // Integer.valueOf yields the seconds as a float, e.g. 1800 becomes 1800.0.
                fragment.sosta.setDuration(Integer.valueOf(item.getValue().toString()).floatValue());
                fragment.updateSosta();

                // The extension range is maxStay minus the chosen duration, starting at the stay's
                // start.
                fragment.pupolateExtensionAdapter((Integer) item.getValue(), fragment.maxStay, fragment.sosta.getStart());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startSosta = (TextView) view.findViewById(R.id.parking_builder_fragment_start);
        endSosta = (TextView) view.findViewById(R.id.parking_builder_fragment_end);
        startPayButton = (TextView) view.findViewById(R.id.parking_builder_fragment_amount);
        startPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.startPay();
            }
        });
        targaEdit = (EditText) view.findViewById(R.id.parking_builder_fragment_targa);

        remainingWrap = view.findViewById(R.id.parking_builder_remaining_wrap);
        remainingText = (TextView) view.findViewById(R.id.parking_builder_remaining);

        paymentBody = view.findViewById(R.id.parking_payment);

        payStartSosta = (TextView) view.findViewById(R.id.parking_payment_start);
        payEndSosta = (TextView) view.findViewById(R.id.parking_payment_end);
        payTarga = (TextView) view.findViewById(R.id.parking_payment_targa);

        // Keeps the payment page's plate label and the sosta's plate in step with the edit field,
        // including programmatic setText calls from loads and plate selection.
        targaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fragment.payTarga.setText(s.toString());
                // sosta is still null while the park is loading, when startLoadPark restores the
                // saved plate, so only the label is updated then.
                if(fragment.sosta != null)
                    fragment.sosta.setTarga(s.toString());
            }
        });

        payAmount = (TextView) view.findViewById(R.id.parking_payment_amount);
        payPoints = (TextView) view.findViewById(R.id.parking_payment_points);

        cancelPayButton = (TextView) view.findViewById(R.id.parking_payment_undo);
        cancelPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.cancelPay();
            }
        });


        payWithFidelityButton = (TextView) view.findViewById(R.id.parking_payment_with_fidelity_button);
        payWithFidelityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.payWithFidelity();
            }
        });
        // Each payment button stays visible only if its enum constant was passed to create.
        if(!allowedPayments.contains(Payments.FIDELITY))
            payWithFidelityButton.setVisibility(View.GONE);

        payWithXPayButton = (TextView) view.findViewById(R.id.parking_payment_with_xpay_button);
        payWithXPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.payWithXPay();
            }
        });
        if(!allowedPayments.contains(Payments.XPAY))
            payWithXPayButton.setVisibility(View.GONE);

        payWithBraintreeButton = (TextView) view.findViewById(R.id.parking_payment_with_braintree_button);
        payWithBraintreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.startPayWithBrainTree();
            }
        });
        if(!allowedPayments.contains(Payments.BRAINTREE))
            payWithBraintreeButton.setVisibility(View.GONE);

        extensionWrap = view.findViewById(R.id.parking_builder_extension_wrap);
        extensionSpinner = (Spinner) view.findViewById(R.id.parking_builder_fragment_extension_spinner);
        extensionAdapter = SpinnerItemValue.buildAdapter(getActivity(), new ArrayList<SpinnerItemValue>(), R.layout.large_spinner_item);
        extensionSpinner.setAdapter(extensionAdapter);
        // Extension choice is stored in seconds and updateSosta recomputes the end time and the
        // amount to pay.
        extensionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                SpinnerItemValue item = (SpinnerItemValue) fragment.extensionAdapter.getItem(position);
                fragment.sosta.setExtension(Integer.valueOf(item.getValue().toString()).floatValue());
                fragment.updateSosta();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        totalAmount = (TextView) view.findViewById(R.id.parking_builder_fragment_totalamount);

        selectTargaButton = view.findViewById(R.id.parking_builder_fragment_select_targa);
        selectTargaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onSelectTarga();
            }
        });


        {
            // A non-empty sostaUrl means an existing stay is shown; otherwise a new stay is built
            // from the park.
            if(sostaUrl != null && !sostaUrl.isEmpty())
                startLoadSosta();
            else
                startLoadPark();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        stopUpdatePark();
        // Abandons the countdown; a runnable already posted sees the field no longer points to it
        // and stops, and onResume starts a fresh one.
        remainingTimeUpdater = null;
    }

    /**
     * Restarts the countdown, and the polling of a new sosta still on the setup page, after a
     * pause.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(sosta != null){
            startUpdateRemainingTime(sosta.getEnd());
            if(handlerRunnableStopped && sosta.isNew() && flipper.getCurrentView() == setupBody)
                startReloadPark();
        }
    }

    /**
     * Loads an existing stay with a POST request that has no body, then derives the park and the
     * stay limits from it and locks the fields that cannot change.
     */
    private void startLoadSosta(){
        final ParkingBuilderFragment fragment = this;
        OptimumProxy.getInstance().startSubscriberRequest(getActivity(), sostaUrl, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject result) {
                // The request may finish after the fragment has left its activity; without this
                // check the view calls below would run on a detached fragment.
                if(fragment.getActivity() == null)
                    return;
                fragment.sosta = new Sosta(result);
                if(fragment.sosta.isActive()){
                    // For an active stay a period of 0 is added before anything is rendered; the
                    // payment paths later send getLastPeriod() for active stays.
                    fragment.sosta.addPeriod(0f);
                }
                fragment.park = fragment.sosta.getPark();
                Calendar startDate = fragment.sosta.getStart();
                // Limits are computed from the stay's own start date rather than from the park's
                // current time.
                fragment.minStay = fragment.park.getMinStay(startDate, PostPark.TimeFormat.SECONDS);
                fragment.maxStay = fragment.park.getMaxStay(startDate, PostPark.TimeFormat.SECONDS);

                // Plate, plate picker and duration are locked for an existing stay; only the
                // extension spinner can change it.
                fragment.targaEdit.setEnabled(false);
                fragment.selectTargaButton.setVisibility(View.GONE);
                fragment.durationSpinner.setEnabled(false);
                fragment.remainingWrap.setVisibility(View.VISIBLE);
                if(fragment.sosta.isActive()) {
                    fragment.startPayButton.setEnabled(true);
                    fragment.extensionWrap.setVisibility(View.VISIBLE);
                    fragment.remainingWrap.setVisibility(View.VISIBLE);
                    fragment.startPayButton.setVisibility(View.VISIBLE);
                }
                else {
                    fragment.startPayButton.setEnabled(false);
                    fragment.extensionWrap.setVisibility(View.GONE);
                    fragment.remainingWrap.setVisibility(View.GONE);
                    fragment.startPayButton.setVisibility(View.GONE);
                }

                // Passing the stay as both minimum and maximum makes the loop add a single option
                // equal to the current stay.
                fragment.pupolateDurationAdapter(fragment.sosta.getStay(), fragment.sosta.getStay(), fragment.sosta.getStart());

                // populateViews also sets the plate text, which through the TextWatcher copies it
                // back into the sosta and the payment label.
                fragment.populateViews();

                fragment.flipper.setVisibility(View.VISIBLE);
                fragment.mainLoader.setVisibility(View.GONE);
            }
        }, com.android.volley.Request.Method.POST, null);
    }

    private void startLoadPark(){
        final ParkingBuilderFragment fragment = this;
        OptimumProxy.getInstance().startLoadPost(getActivity(), parkUrl, false, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject result) {
                // A null result or a detached fragment leaves the loader showing and starts no
                // polling.
                if(result != null && fragment.getActivity() != null){
                    fragment.park = (PostPark) Post.create(result, PostPark.class);

                    // The plate saved by startPay under this preferences file and key is restored,
                    // so a returning user sees the last plate used.
                    SharedPreferences pref = fragment.getActivity().getSharedPreferences("optimum_parking", Context.MODE_PRIVATE);
                    String prevTarga = pref.getString("optimum_parking_builder_fragment_targa", null);
                    // Must run before createNewSosta, which reads the plate from this field to
                    // build the sosta.
                    fragment.targaEdit.setText(prevTarga);

                    fragment.selectTargaButton.setVisibility(View.VISIBLE);

                    fragment.remainingWrap.setVisibility(View.GONE);
                    fragment.extensionWrap.setVisibility(View.GONE);
                    fragment.totalAmount.setVisibility(View.GONE);

                    // Fills minStay, maxStay, the duration spinner and sosta; populateViews below
                    // depends on sosta being set.
                    fragment.createNewSosta();

                    fragment.populateViews();

                    fragment.flipper.setVisibility(View.VISIBLE);
                    fragment.mainLoader.setVisibility(View.GONE);

                    // Starts the 15-second reload chain only after the first load succeeded.
                    fragment.scheduleUpdatePark();
                }
            }
        });
    }

    /**
     * Reloads the park and rebuilds the new stay so its start follows the park's current time;
     * clearing the flag first lets a reload started from onResume or cancelPay continue the chain.
     */
    private void startReloadPark(){
        handlerRunnableStopped = false;

        final ParkingBuilderFragment fragment = this;
        OptimumProxy.getInstance().startLoadPost(getActivity(), parkUrl, false, new OptimumProxy.JsonResultCallback() {
            @Override
            public void call(JSONObject result) {
                if(result != null){

                    // The flag is read again because stopUpdatePark may run while the request is
                    // in flight, e.g. when startPay flips to the payment page; the result is then
                    // dropped and no new delay is scheduled.
                    if(!fragment.handlerRunnableStopped){
                        fragment.park = (PostPark) Post.create(result, PostPark.class);

                        // createNewSosta clamps the previous currStay to the new limits, so the
                        // selected duration survives the rebuild when still allowed.
                        fragment.createNewSosta();
                        fragment.updateSosta();

                        fragment.scheduleUpdatePark();
                    }
                }
            }
        });
    }


    /**
     * The same handlerRunnable is reused and posted once per successful load, so polling is a
     * chain: load, wait 15 s, reload, schedule again. The chain ends when the flag is set, the
     * runnable is replaced or the fragment has no activity. new Handler() binds to the calling
     * thread's Looper, so this must run on a looper thread.
     */
    private void scheduleUpdatePark(){
        if (handlerRunnable == null) {
            final ParkingBuilderFragment fragment = this;
            handlerRunnable = new Runnable() {
                public void run() {
                    if(fragment.getActivity() != null && !fragment.handlerRunnableStopped && fragment.handlerRunnable == this)
                        fragment.startReloadPark();
                }
            };
        }

        // reload the park after 15 seconds
        new Handler().postDelayed(handlerRunnable, 15000);

    }

    /**
     * Sets the flag and drops the runnable; one already posted is not removed, but it exits, so a
     * restart begins a single new chain. The reload callback checks the flag before doing anything.
     */
    private void stopUpdatePark(){
        handlerRunnableStopped = true;
        handlerRunnable = null;
    }

    private void populateViews(){
        titleView.setText(park.getHeaderTitle());
        addressView.setText(park.getHeaderSubtitle());
        infoView.setText(park.getDescription());
        // The cover image is optional; without one the image view keeps whatever it shows.
        if(park.getCover() != null){
            imageView.setImageUrl(park.getCover().getUrl("290X290Fcropped.jpg"), OptimumProxy.getInstance().getImageLoader());
        }

        // Setting the plate fires the TextWatcher, which writes it back into sosta and the payment
        // label.
        targaEdit.setText(sosta.getTarga());

        // Renders start, end, remaining time and amounts from the sosta.
        updateSosta();
    }

    /**
     * Formats a time for the start and end labels: for an active stay as HH:mm with an optional
     * day prefix, otherwise as a short locale date and time.
     */
    private String extractTimeStr(Calendar now, Calendar c){
        String s;
        if(sosta.isActive()){
            String dateStr ="";
            // Only the weekday is compared, not the date. With now Monday (2) and c Tuesday (3), 2
            // % 7 equals 3 - 1, so "tomorrow" is used; with c Wednesday the short weekday name is
            // used; same weekday gives no prefix.
            int nowDay = now.get(Calendar.DAY_OF_WEEK);
            int startDay = c.get(Calendar.DAY_OF_WEEK);
            // Saturday (7) wraps to Sunday (1)
            if(nowDay % 7 == startDay -1)
                dateStr = getResources().getString(R.string.tomorrow);
            else if(nowDay != startDay)
                dateStr = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            // Separates the prefix from the time only when there is one, so a same-day time has no
            // leading space.
            if(!dateStr.isEmpty())
                dateStr += " ";
            // Zero-padded 24-hour time, e.g. 9:05 becomes "09:05" or "tomorrow 09:05".
            s = String.format("%s%02d:%02d", dateStr, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }
        else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            s = dateFormat.format(c.getTime());
        }
        return s;
    }

    /**
     * Asks the park for its first payment date relative to now and truncates it to the whole
     * minute, e.g. 10:17:42.315 becomes 10:17:00.000, so start and end labels land on exact
     * minutes.
     */
    private Calendar extractStartDateFromPark(PostPark park, Calendar now){
        Calendar nowCMP = now;
        Calendar start = park.getFirstPaymentDate(nowCMP);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * Rebuilds a new stay from the current park: start from the park's first payment date, limits
     * for that start, duration clamped into the limits and plate taken from the edit field.
     */
    private void createNewSosta(){
        Calendar startDate = extractStartDateFromPark(park, park.getNow());
        minStay = park.getMinStay(startDate, PostPark.TimeFormat.SECONDS);
        maxStay = park.getMaxStay(startDate, PostPark.TimeFormat.SECONDS);

        // Clamp in two steps; with minStay 900 and maxStay 7200, a currStay of 0 becomes 900 and
        // one of 10800 becomes 7200.
        currStay = Math.max(minStay, currStay);
        currStay = Math.min(maxStay, currStay);

        pupolateDurationAdapter(minStay, maxStay, startDate);

        // Reads the field rather than the old sosta, so a plate typed during polling carries into
        // the rebuilt stay.
        String targa = targaEdit.getText().toString();
        sosta = new Sosta(park, targa, startDate, currStay);

    }


    /**
     * Re-renders every derived label from sosta and caches its last amount; called after any
     * change to duration, extension, plate load or reload.
     */
    private void updateSosta(){
        Calendar sostaNow = sosta.getNow();
        Calendar startDate = sosta.getStart();

        String startStr = String.format(getResources().getString(R.string.parking_start_time_format), extractTimeStr(sostaNow, startDate));
        startSosta.setText(startStr);
        payStartSosta.setText(startStr);

        // Keeps currStay in step with the sosta so later reloads clamp from the value shown.
        currStay = sosta.getStay();
        String timeLabel = getResources().getString(R.string.parking_duration);
        // Float.equals compares values, so a stay at exactly the minimum or maximum gets the
        // matching label; the null checks cover calls before the limits are loaded.
        if(minStay != null && minStay.equals(currStay))
            timeLabel = getResources().getString(R.string.parking_min_time);
        else if(maxStay != null && maxStay.equals(currStay))
            timeLabel = getResources().getString(R.string.parking_max_time);
        durationText.setText(timeLabel);

        Calendar endDate = sosta.getEnd();

        String endStr = String.format(getResources().getString(R.string.parking_end_time_format), extractTimeStr(sostaNow, endDate));
        endSosta.setText(endStr);
        payEndSosta.setText(endStr);

        // Has no effect while a countdown is already running, which keeps the end date it was
        // started with.
        startUpdateRemainingTime(endDate);


        // Amounts are in cents and the division is floating point, so 1250 is shown as "12.50".
        totalAmount.setText(String.format(getResources().getString(R.string.parking_totalamount_format), String.format("%.2f", sosta.getTotalAmount() / 100)));

        amountInCents = sosta.getLastAmount();
        String startPayButtonLabelFormat = getResources().getString(R.string.parking_pay_button_format);
        startPayButton.setText(String.format(startPayButtonLabelFormat, String.format("%.2f", amountInCents/100)));

        payAmount.setText(String.format(getResources().getString(R.string.parking_amount_format), String.format("%.2f", amountInCents/100)));
        // Points equal to the amount are computed by the fidelity manager from whole cents, the
        // same conversion the fidelity payment later checks against.
        Integer points = OptimumApplication.getInstance().getFidelityManager().euroCentToPoints(amountInCents.intValue());
        payPoints.setText(String.format(getResources().getString(R.string.parking_points_format), points.toString()));
    }


    /**
     * Turns seconds into "H h  M min" with optional seconds. For 3725: minutes 62, hours 1, then
     * minutes 2 and sec 3725 - 120 - 3600 = 5, giving "1 h  2 min 05 sec"; hours are omitted when
     * zero and 0 gives "0 min".
     */
    private String humanReadableSeconds(Long el, boolean showSec){
        String retVal = "";
        // Integer division, so partial minutes are dropped unless showSec adds them back.
        long minutes = el / 60;
        long hours = minutes / 60;
        if(hours > 0)
            retVal += String.format("%d h  ", hours);
        minutes -= 60 * hours;
        retVal += String.format("%d min", minutes);
        if(showSec){
            // Seconds are what remains after the whole hours and minutes have been taken off.
            long sec = el - 60 * minutes - 3600 * hours;
            retVal += String.format(" %02d sec", sec);
        }
        return retVal;
    }

    /**
     * Starts a countdown to endDate unless one is already running; the runnable refreshes the
     * remaining-time label and re-posts itself until the end is reached.
     */
    private void startUpdateRemainingTime(final Calendar endDate){
        if(remainingTimeUpdater == null){
            remainingTimeUpdater = new Runnable() {
                @Override
                public void run() {
                    // A replaced or cleared runnable stops here, which is how onPause and a
                    // finished countdown end the chain.
                    if(remainingTimeUpdater == this){
                        Calendar now = Calendar.getInstance(endDate.getTimeZone());
                        // Clamped at 0, so a past end date shows "0 min 00 sec" instead of a
                        // negative value.
                        long diffMilli = Math.max(0, endDate.getTimeInMillis()-now.getTimeInMillis());
                        remainingText.setText(humanReadableSeconds(diffMilli/1000, true));
                        // 900 ms is under one second, so each displayed second is refreshed at
                        // least once; at zero the field is cleared so a later call can start a new
                        // countdown.
                        if(diffMilli > 0)
                            new Handler().postDelayed(this, 900);
                        else
                            remainingTimeUpdater = null;
                    }
                }
            };

            // Posting with no delay runs the first tick on the next loop pass rather than inside
            // the caller; new Handler() binds to the calling thread's Looper.
            new Handler().postDelayed(remainingTimeUpdater, 0);
        }
    }

    /**
     * Fills the duration spinner from minStay to maxStay in spinnerIncrements steps and selects
     * the option equal to currStay. With min 900 and max 3600 the options are 15 min, 30 min, 45
     * min and 1 h  0 min.
     */
    private void pupolateDurationAdapter(Float minStay, Float maxStay, Calendar start){
        durationAdapter.clear();

        SpinnerItemValue selectedValue = null;

        Calendar lastTo = park.getLastRatesTo();

        // intValue truncates the float limits, and a maximum that is not on the 900-second grid is
        // never offered itself.
        for(int i = minStay.intValue(); i <= maxStay.intValue(); i+= spinnerIncrements){
            Calendar lastEnd = CalendarUtils.copy(start);
            lastEnd.add(Calendar.SECOND, i);
            // Options stop at the first one whose end, start plus duration, would be after the
            // park's last rate end.
            if(lastEnd.after(lastTo)){
                break;
            }
            SpinnerItemValue iv = new SpinnerItemValue(humanReadableSeconds((long)i, false), i);
            durationAdapter.add(iv);
            // Compares whole seconds, so only an option on the grid can be preselected.
            if(currStay.intValue() == i)
                selectedValue = iv;
        }

        final SpinnerItemValue selection = selectedValue;
        final ParkingBuilderFragment fragment = this;
        // Notifying and selecting are run through runOnUiThread because the adapter is bound to a
        // visible Spinner.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.durationAdapter.notifyDataSetChanged();
                fragment.durationSpinner.setSelection(fragment.durationAdapter.getPosition(selection));
            }
        });
    }

    /**
     * Fills the extension spinner with 0 up to maxStay minus the current stay in 900-second steps;
     * e.g. max 7200 and stay 5400 give 0, 15 and 30 min.
     */
    private void pupolateExtensionAdapter(int currStay, Float maxStay, Calendar start){
        extensionAdapter.clear();

        Calendar lastTo = park.getLastRatesTo();

        int i = 0;
        // The first option is always 0 seconds when the range is not negative, meaning no
        // extension.
        for(i = 0; i <= maxStay.intValue() - currStay; i += spinnerIncrements){
            Calendar lastEnd = CalendarUtils.copy(start);
            lastEnd.add(Calendar.SECOND, i);
            if(lastEnd.after(lastTo)){
                break;
            }

            SpinnerItemValue iv = new SpinnerItemValue(humanReadableSeconds((long)i, false), i);
            extensionAdapter.add(iv);

        }

        final ParkingBuilderFragment fragment = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.extensionAdapter.notifyDataSetChanged();
                // Every rebuild resets the extension to its first option, so changing the duration
                // discards an earlier extension choice.
                fragment.extensionSpinner.setSelection(0);
            }
        });
    }



    /**
     * Moves from setup to the payment page once there is an amount to pay and a plate.
     */
    private void startPay(){

        // A zero or negative amount leaves the user on the setup page without any message.
        if(amountInCents <= 0)
            return;

        String targa = targaEdit.getText().toString();
        if(targa == null || targa.isEmpty())
            OptimumApplication.getInstance().shoModal(getActivity(), null, R.string.parking_missing_fields, null);
        else {
            // Stops polling so the sosta shown on the payment page is not rebuilt underneath it;
            // cancelPay restarts it.
            stopUpdatePark();

            // Saves the plate to the preferences file and key that startLoadPark reads on the next
            // new stay.
            SharedPreferences pref = getActivity().getSharedPreferences("optimum_parking", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = pref.edit();
            prefsEditor.putString("optimum_parking_builder_fragment_targa", targa);
            prefsEditor.apply();

            flipper.setInAnimation(getActivity(), R.anim.anim_slide_in_right);
            flipper.setOutAnimation(getActivity(), R.anim.anim_slide_out_left);

            // The in and out animations are set before each flip so forward slides left and back,
            // in cancelPay, slides right.
            flipper.showNext();
        }
    }

    /**
     * Returns to the setup page with the reverse slide.
     */
    private void cancelPay(){
        flipper.setInAnimation(getActivity(), R.anim.anim_slide_in_left);
        flipper.setOutAnimation(getActivity(), R.anim.anim_slide_out_right);

        flipper.showPrevious();

        // Only a new stay polls, so only it restarts the reload chain that startPay stopped.
        if(sosta.isNew())
            startReloadPark();
    }
    
    /**
     * Returns true when it consumed the back press by leaving the payment page, false when already
     * on setup.
     */
    public boolean onBackPressed() {
        boolean retVal = false;
        if(flipper.getCurrentView() != setupBody){
            retVal = true;
            cancelPay();
        }
        return retVal;
    }

    /**
     * Fidelity payment, only for active stays: a user who is not logged in is sent to login and
     * this activity is finished, otherwise a card picker is started whose result onActivityResult
     * handles.
     */
    private void payWithFidelity(){
        if(sosta.isActive()){
            mainLoader.setVisibility(View.VISIBLE);

            Subscriber subscriber = Subscriber.getInstance();
            // The loader shown above stays visible here, since the activity finishes anyway.
            if(!subscriber.isLogged()){
                Intent intent = new LoginActivityIntent(getActivity());
                getActivity().startActivity(intent);
                getActivity().finish();
            }
            else {
                // Spawn the activity
                fidelityRequestCode = OptimumApplication.getInstance().getUniqueId();
                Intent intent = new SelectFidelityIntent(getActivity(),
                            getResources().getString(R.string.select_fidelity), true, fidelityRequestCode);

                startActivityForResult(intent, fidelityRequestCode);
            }
        }
    }

    /**
     * XPay payment: builds the order JSON for the XPay activity and starts it with a fresh request
     * code; onActivityResult finishes the flow.
     */
    private void payWithXPay(){
        if(sosta.isActive()){
            Subscriber subscriber = Subscriber.getInstance();
            if(!subscriber.isLogged()){
                Intent intent = new LoginActivityIntent(getActivity());
                getActivity().startActivity(intent);
                getActivity().finish();
            }
            else {

                // Any JSON failure below clears this so the activity is not started with a partial
                // payload; each failure also shows an error.
                boolean jsonOk = true;

                // The payment type is set before sosta.getJson() is called below for a new stay.
                sosta.setPaymentType(Sosta.PAYMENT_TYPE_CREDIT_CARD, null);

                JSONObject initValues = new JSONObject();
                JSONObject order;
                try {
                    initValues.put("subscriberID", subscriber.getSubscriberId());
                    initValues.put("sessionToken", subscriber.getSessionToken());
                    initValues.put("email", subscriber.getEmail());
                    initValues.put("nome", subscriber.getName());
                    initValues.put("cognome", subscriber.getSurname());
                    // The amount is sent as integer cents, so 1250.0 becomes 1250.
                    initValues.put("importo", amountInCents.intValue());
                } catch (JSONException e) {
                    jsonOk = false;
                    OptimumApplication.getInstance().showError(R.string.error_on_processing_parking);
                }


                // A new stay sends the whole sosta as a "park" order; an active one sends its
                // periods URL and only the last period as a "parkr" order.
                if(sosta.isNew()){
                    try {
                        initValues.put("orderType", "park");
                        order = sosta.getJson();
                        initValues.put("order", order);
                    }
                    catch(JSONException ex){
                        jsonOk = false;
                        OptimumApplication.getInstance().showError(R.string.error_on_processing_parking);
                    }
                }
                else if(sosta.isActive()){
                    try {
                        initValues.put("orderType", "parkr");
                        initValues.put("periodsUrl", sosta.getUrlPeriodi());
                        JSONArray periods = new JSONArray();
                        periods.put(sosta.getLastPeriod().getJson());
                        initValues.put("periods", periods);
                    } catch (JSONException e) {
                        jsonOk = false;
                        OptimumApplication.getInstance().showError(R.string.error_on_processing_parking);
                    }
                }

                if(jsonOk){
                    Intent xPayIntent = new XPayIntent(getActivity(),
                            getResources().getString(R.string.parking_payment),
                            initValues);

                    // The code is stored before starting, so onActivityResult can recognise the
                    // result.
                    xPayRequestCode = OptimumApplication.getInstance().getUniqueId();
                    startActivityForResult(xPayIntent, xPayRequestCode);

                }
            }
        }
    }

    /**
     * Braintree payment: needs an active stay and a park with a merchant id, fetches a client
     * token for that id and starts the Braintree payment activity with it.
     */
    public void startPayWithBrainTree(){
        // When any requirement is missing the method does nothing.
        if(!sosta.isActive() || park == null || park.getEsercenteId() == null){
        }
        else {
            mainLoader.setVisibility(View.VISIBLE);
            Subscriber subscriber = Subscriber.getInstance();
            if(!subscriber.isLogged()){
                Intent intent = new LoginActivityIntent(getActivity());
                getActivity().startActivity(intent);
                getActivity().finish();
            }
            else {
                final OptimumApplication app = OptimumApplication.getInstance();
                OptimumProxy manager = app.getOptimumProxy();
                final ParkingBuilderFragment fragment = this;
                manager.startObtainBraintreeClientTokenByEsercenteId(
                        park.getEsercenteId(),
                        new Callback<String>() {
                            @Override
                            public void call(String result) {
                                // The token callback reports failure as a string beginning with
                                // "ERROR_"; the loader is hidden and a snackbar shown instead of
                                // starting payment.
                                if(result.startsWith("ERROR_")){
                                    Log.e(fragment.getClass().getSimpleName(), "Braintree token error: " + result);
                                    fragment.mainLoader.setVisibility(View.GONE);
                                    app.showSnackbar(fragment.getView(), R.string.generic_network_error_message);
                                }
                                else {
                                    // The payment activity is launched from the fragment so the
                                    // result comes back to onActivityResult under
                                    // braintreePaymentRequestCode.
                                    PaymentRequest paymentRequest = new PaymentRequest();
                                    paymentRequest.clientToken(result);
                                    fragment.braintreePaymentRequestCode = OptimumApplication.getInstance().getUniqueId();
                                    fragment.startActivityForResult(paymentRequest.getIntent(fragment.getActivity()), fragment.braintreePaymentRequestCode);
                                }

                            }
                        });
            }
        }
    }

    /**
     * Routes activity results by request code to XPay, fidelity, plate picker or Braintree
     * handling; codes are compared after unboxing, guarded against null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The XPay code is not cleared after use, unlike the fidelity, plate and Braintree codes.
        if(xPayRequestCode != null && xPayRequestCode == requestCode){
            if (resultCode == Activity.RESULT_OK) {
                mainLoader.setVisibility(View.GONE);
                sostaOk();
            }
            else {
                mainLoader.setVisibility(View.GONE);
                final ParkingBuilderFragment fragment = this;
                // A non-OK XPay result shows an aborted message and finishes the host activity
                // when dismissed.
                OptimumApplication.getInstance().shoModal(getActivity(), null, getResources().getString(R.string.operation_aborted), new Runnable() {
                    @Override
                    public void run() {
                        fragment.mainLoader.setVisibility(View.GONE);
                        fragment.getActivity().finish();

                    }
                });
            }
        }
        else if(fidelityRequestCode != null && fidelityRequestCode == requestCode){
            if (resultCode == Activity.RESULT_OK) {
                // The chosen card is passed through the application keyed by the request code
                // rather than in the result intent.
                final Fidelity fidelity = (Fidelity) OptimumApplication.getInstance().popActivityResult(fidelityRequestCode);
                fidelityRequestCode = null;

                if(fidelity == null){
                    OptimumApplication.getInstance().shoModal(getActivity(), null, R.string.nessuna_fidelity, null);
                    mainLoader.setVisibility(View.GONE);
                }
                else {
                    final ParkingBuilderFragment fragment = this;
                    fidelity.startReadAmout(getActivity(), new IFidelityManager.ReadFidelityAmountCallback() {
                        @Override
                        public void onSuccess(Integer points) {
                            // Required points are recomputed from the sosta's last amount at this
                            // moment; e.g. if it converts to 500 points, a card with 499 is
                            // refused.
                            Integer requiredPoints = OptimumApplication.getInstance().getFidelityManager().euroCentToPoints(fragment.sosta.getLastAmount().intValue());
                            // Insufficient points end the flow with a message; otherwise the stay
                            // is placed with the card number as payment reference.
                            if(points < requiredPoints){
                                OptimumApplication.getInstance().shoModal(fragment.getActivity(), null, R.string.insufficient_credits, null);
                                fragment.mainLoader.setVisibility(View.GONE);
                            }
                            else {
                                fragment.placeSosta(Sosta.PAYMENT_TYPE_FIDELITY, fidelity.getCardNumber());
                            }
                        }

                        @Override
                        public void onFailure(TeamSystemException e) {
                            if(fragment.getActivity() != null) {
                                fragment.mainLoader.setVisibility(View.GONE);
                                OptimumApplication.getInstance().showError(R.string.generic_network_error_message);
                            }
                        }
                    });
                }
            }
            else {
                mainLoader.setVisibility(View.GONE);
            }
        }
        else if(requestCodeForPlate != null && requestCode == requestCodeForPlate){
            if (resultCode == Activity.RESULT_OK) {
                // The picked plate is also passed through the application by request code; setting
                // it on the edit field propagates it through the TextWatcher.
                Subscriber.Targa plate = (Subscriber.Targa) OptimumApplication.getInstance().popActivityResult(requestCodeForPlate);
                requestCodeForPlate = null;

                // A null or empty plate leaves the current text unchanged.
                if(plate != null) {
                    if(plate.getTarga() != null && !plate.getTarga().isEmpty())
                        targaEdit.setText(plate.getTarga());
                }
            }
        }
        else if(braintreePaymentRequestCode != null && requestCode == braintreePaymentRequestCode){
            // Cleared for any result code, so a later result under the same code is ignored.
            braintreePaymentRequestCode = null;
            if (resultCode == Activity.RESULT_OK) {
                // The nonce is read from the Braintree drop-in extra and sent as payment
                // reference.
                PaymentMethodNonce nonce = (PaymentMethodNonce) data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                placeSosta(Sosta.PAYMENT_TYPE_BRAINTREE, nonce.getNonce());
            }
            else if(resultCode == Activity.RESULT_CANCELED) {
                // A cancel only hides the loader, leaving the user on the payment page.
                mainLoader.setVisibility(View.GONE);
            }
            else {
                mainLoader.setVisibility(View.GONE);
                OptimumApplication.getInstance().showSnackbar(getView(), R.string.generic_network_error_message);
            }


        }
    }

    /**
     * Records the payment type and reference on the sosta, then posts either the whole new stay to
     * the park's stays URL or the last period of an active stay to its periods URL; both callbacks
     * go to sostaOk without reading the response.
     */
    private void placeSosta(String paymentType, String cardOrNonce){
        sosta.setPaymentType(paymentType, cardOrNonce);


        // A stay matching neither isNew nor isActive sends nothing.
        if(sosta.isNew()){
            JSONObject json = new JSONObject();
            try {
                json.put("subscriber_id", String.valueOf( Subscriber.getInstance().getId()));
                json.put("session_token", Subscriber.getInstance().getSessionToken());
                json.put("sosta", sosta.getJson());
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return;
            }

            final ParkingBuilderFragment fragment = this;
            // The body carries subscriber id as a string, session token and the sosta JSON built
            // after setPaymentType.
            OptimumProxy.getInstance().startSubscriberRequest(getActivity(), sosta.getPark().getUrlSoste(), new OptimumProxy.JsonResultCallback() {
                @Override
                public void call(JSONObject result) {
                    fragment.mainLoader.setVisibility(View.GONE);
                    fragment.sostaOk();
                }
            }, com.android.volley.Request.Method.POST, json);
        }
        else if(sosta.isActive()){

            // An extension posts only the last period, the one added or adjusted through the
            // extension spinner.
            JSONObject json = new JSONObject();
            try {
                json.put("subscriber_id", String.valueOf( Subscriber.getInstance().getId()));
                json.put("session_token", Subscriber.getInstance().getSessionToken());
                json.put("periods", sosta.getLastPeriod().getJson());
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return;
            }

            final ParkingBuilderFragment fragment = this;
            OptimumProxy.getInstance().startSubscriberRequest(getActivity(), sosta.getUrlPeriodi(), new OptimumProxy.JsonResultCallback() {
                @Override
                public void call(JSONObject result) {
                    fragment.mainLoader.setVisibility(View.GONE);
                    fragment.sostaOk();
                }
            }, com.android.volley.Request.Method.POST, json);
        }
    }

    /**
     * Final step after payment: schedules an expiry reminder, shows a confirmation toast and
     * finishes the host activity.
     */
    private void sostaOk(){

        // Works on a copy so the sosta's end is unchanged; setting the default zone keeps the
        // instant and only changes field values.
        Calendar alarmTime = CalendarUtils.copy(sosta.getEnd());
        alarmTime.setTimeZone(TimeZone.getDefault());
        // Reminder five minutes before the end, e.g. end 18:30 gives an alarm at 18:25.
        alarmTime.add(Calendar.MINUTE, -5);
        OptimumApplication.getInstance().setAlarm(alarmTime, getResources().getString(R.string.sosta_in_scadenza));

        OptimumApplication.getInstance().showToast(R.string.sosta_iniziata);
        mainLoader.setVisibility(View.GONE);
        getActivity().finish();
    }

    

    /**
     * Opens the plate list for selection; the request code goes both in the intent extra and to
     * startActivityForResult, and the picked plate is read back by that code.
     */
    private void onSelectTarga() {
        requestCodeForPlate = OptimumApplication.getInstance().getUniqueId();
        Intent intent = new ParkingPlatesIntent(getActivity(), getResources().getString(R.string.le_mie_targhe), true);
        intent.putExtra(ParkingPlatesIntent.EXTRA_REQUEST_CODE, requestCodeForPlate);
        startActivityForResult(intent, requestCodeForPlate);
    }

    /**
     * Payment methods that can be enabled for this fragment, each with the string value that parse
     * maps from.
     */
    public static enum Payments{
        UNDEFINED(""),
        FIDELITY("fidelity"),
        XPAY("xpay"),
        BRAINTREE("braintree"),
        ;

        private String strValue = "";

        private Payments(String value){
            strValue = value;
        }

        public String getValue(){
            return strValue;
        }

        /**
         * Linear match on the string value; null or an unmatched value yields UNDEFINED, which
         * enables no payment button.
         */
        public static Payments parse(String value){
            for(Payments el : values())
                if(el.getValue().equals(value))
                    return el;
            return UNDEFINED;
        }
    }
}
