/*
 * Robolectric tests of parking, from opening the hub to paying by points card, the web payment
 * page or Braintree, with extensions and plate management checked on both the screens and the stub
 * server. Each test reaches the hub through openHub, and most build a new stay through
 * newSostaAtTheStation, select and payWithPoints. They then compare the server's stays and card
 * balance with the snapshot that @Before deep-copies and @After restores. The server's shared
 * state is read and changed inside blocks synchronized on server.state(). Prices are checked in
 * cents, so 1.20 an hour for 3600 s gives an amount of 120 and a balance of 1250 − 120.
 */
package com.fennera.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.BraintreePaymentActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsavik.android.SpinnerItemValue;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.ParkListActivity;
import com.pelsavik.optimum.android.activity.ParkingActivity;
import com.pelsavik.optimum.android.activity.ParkingArchiveActivity;
import com.pelsavik.optimum.android.activity.ParkingBuilderActivity;
import com.pelsavik.optimum.android.activity.ParkingPlatesActivity;
import com.pelsavik.optimum.android.activity.SelectFidelityActivity;
import com.pelsavik.optimum.android.activity.XPayActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.XPayIntent;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parking. Seed (parking.json): park 501 "Foro Boario car park" (Monday to Saturday 8:00-20:00, 1.50 an hour),
 * park 502 "Station car park" (every hour, 1.20 an hour, stays of 15 min to 4 h); Anna's finished sosta 1 of
 * plate AB123CD at park 501. Anna pays with her points card 2630200000002 (12.50 points).
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest extends AppTestCase {

    /**
     * The seeded points card number; the picker rows are matched by this text.
     */
    private static final String POINTS_CARD = "2630200000002";
    /**
     * Format of a period's startingTime, with seconds and a numeric zone offset; zoned and startOf
     * both use it, so values round-trip.
     */
    private static final String ZONED = "yyyy-MM-dd'T'HH:mm:ssZ";
    /** Robolectric's Spinner tells its listener of a selection at once; a device does it at its next layout. */
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    /**
     * Insertion order is kept, and the values are deep copies, so later changes to the server's
     * objects do not alter the saved seed.
     */
    private final Map<Integer, JsonObject> seededSoste = new LinkedHashMap<>();
    private JsonObject seededAnna;

    @Before
    public void keepServerState() {
        // Set before each test and cleared after, so each test sees a selection reach its listener
        // only at the next layout, as on a device.
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        synchronized (server.state()) {
            for (Map.Entry<Integer, JsonObject> sosta : server.state().soste.entrySet()) {
                seededSoste.put(sosta.getKey(), sosta.getValue().deepCopy());
            }
            // Subscriber 101 is copied because plate and label edits change its info object in
            // place.
            seededAnna = server.state().subscribers.get(101).deepCopy();
        }
    }

    @After
    public void restoreServerState() {
        System.clearProperty(REAL_SPINNER_SELECTION);
        synchronized (server.state()) {
            // The map is cleared and refilled rather than replaced, so the server keeps the same
            // map instance.
            server.state().soste.clear();
            server.state().soste.putAll(seededSoste);
            server.state().subscribers.put(101, seededAnna);
        }
    }

    @Test
    public void newSostaPaidWithPointsIsStoredChargedAndReminded() throws Exception {
        // Picks the one-hour entry; at 1.20 an hour the expected amount is 120 cents.
        ParkingBuilderActivity builder = newSostaAtTheStation();
        select(builder, R.id.parking_builder_fragment_duration_spinner, 3600);

        payWithPoints(builder);

        // The builder finishes only after the stay starts, so its finishing marks the point where
        // the server holds the new stay.
        waitUntil("the sosta to start", builder::isFinishing);
        JsonObject sosta = theNewSosta();
        JsonObject period = sosta.getAsJsonArray("periods").get(0).getAsJsonObject();
        assertEquals(Arrays.asList(101, 502, "AB123CD", 3600, 120), Arrays.asList(sosta.get("subscriber_id").getAsInt(),
                sosta.get("park_id").getAsInt(), sosta.get("targa").getAsString(), period.get("duration").getAsInt(),
                period.get("amount").getAsInt()));
        assertEquals(1250 - 120, pointsLeft());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The reminder fires five minutes before the end: start + (3600 − 300) × 1000 ms, which is
        // 55 minutes after the period's start.
        assertEquals(startOf(period) + (3600 - 5 * 60) * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void xpayAnsweredUnpaidStoresNothing() throws Exception {
        ParkingBuilderActivity builder = newSostaAtTheStation();
        builder.findViewById(R.id.parking_builder_fragment_amount).performClick();
        builder.findViewById(R.id.parking_payment_with_xpay_button).performClick();
        XPayActivity xpay = openNext(XPayActivity.class);

        // The browser's part: the WebView posts the order to pay.php and follows the page it answers.
        String order = xpay.getIntent().getStringExtra(XPayIntent.EXTRA_JSON);
        // The activity's WebView is bypassed: the same form it would post is sent over HTTP, and
        // the page's answer decides what happens next.
        String page = post(OptimumProxy.getInstance().getXPayurl(),
                "from_android=true&plain_json=" + URLEncoder.encode(order, "UTF-8"));
        // Takes the first url=… up to a double quote from the answered page; that target is then
        // reported as finished loading.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, next.find());
        WebView web = (WebView) xpay.findViewById(R.id.webview);
        // Calling the client's onPageFinished directly lets the activity react to the answered URL
        // and set its result.
        shadowOf(web).getWebViewClient().onPageFinished(web, next.group(1));
        returnResult(builder, xpay);
        AlertDialog aborted = latestDialog();
        assertEquals("Operation cancelled.", message(aborted));
        aborted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the button posted, so isFinishing reflects the
        // dismissal.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(builder.isFinishing());
        assertNothingStored();
        assertEquals(1250, pointsLeft());
    }

    @Test
    public void braintreeAnsweredUnpaidStoresNothing() {
        ParkingBuilderActivity builder = newSostaAtTheStation();
        builder.findViewById(R.id.parking_builder_fragment_amount).performClick();
        builder.findViewById(R.id.parking_payment_with_braintree_button).performClick();

        BraintreePaymentActivity dropIn = openNext(BraintreePaymentActivity.class);
        String token = dropIn.getIntent().getStringExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN");
        // The drop-in screen must have received a client token; its prefix shows where it came
        // from.
        assertTrue(token, token.startsWith("sandbox_201_"));
        // Returning the drop-in's result, with no payment made, leaves the builder open and its
        // loader hidden.
        returnResult(builder, dropIn);

        assertFalse(builder.isFinishing());
        assertEquals(View.GONE, builder.findViewById(R.id.main_loader).getVisibility());
        assertNothingStored();
        assertEquals(1250, pointsLeft());
    }

    @Test
    public void priceFollowsTheDurationAndTheParksRate() {
        ParkingBuilderActivity builder = newSostaAtTheStation();
        // The starting price is 0.30, which at 1.20 an hour matches the park's 15-minute minimum
        // stay.
        assertEquals("Pay € 0.30", text(builder, R.id.parking_builder_fragment_amount));

        // Two hours at 1.20 an hour gives 2.40, and the payment page shows it as 240 points, one
        // point per cent.
        select(builder, R.id.parking_builder_fragment_duration_spinner, 2 * 3600);

        assertEquals("Pay € 2.40", text(builder, R.id.parking_builder_fragment_amount));
        builder.findViewById(R.id.parking_builder_fragment_amount).performClick();
        assertEquals(Arrays.asList("€ 2.40", "240 points"), Arrays.asList(text(builder, R.id.parking_payment_amount),
                text(builder, R.id.parking_payment_points)));
    }

    @Test
    public void activesListTheRunningSostaAndArchiveDoesNot() {
        seedActiveSosta();
        ParkingActivity hub = openHub();

        hub.findViewById(R.id.parking_fragment_actives).performClick();
        // The same archive activity serves both lists; each click opens a new instance read by
        // openNext.
        List<String> actives = rowTexts(sosteList(openNext(ParkingArchiveActivity.class)));
        hub.findViewById(R.id.parking_fragment_archive).performClick();
        List<String> archive = rowTexts(sosteList(openNext(ParkingArchiveActivity.class)));

        // Rows start with the plate followed by an en dash, so matching a prefix separates the
        // running stay from the finished one.
        assertTrue(actives.toString(), startsWith(actives, "EF456GH \u2013 ") && !startsWith(actives, "AB123CD"));
        assertTrue(archive.toString(), startsWith(archive, "AB123CD \u2013 ") && !startsWith(archive, "EF456GH"));
    }

    @Test
    public void extensionAddsAPricedPeriod() throws Exception {
        seedActiveSosta();
        ParkingActivity hub = openHub();
        hub.findViewById(R.id.parking_fragment_actives).performClick();
        // The active list is reached from the hub, and its row for the station opens the stay in
        // the builder for extension.
        rowWith(sosteList(openNext(ParkingArchiveActivity.class)), "Station car park").performClick();
        ParkingBuilderActivity detail = openNext(ParkingBuilderActivity.class);
        // The builder loads the stay from the server; the extension spinner is used only after the
        // loader is hidden.
        waitUntil("the sosta", () -> detail.findViewById(R.id.main_loader).getVisibility() == View.GONE);

        // 1800 s at 1.20 an hour is 0.60, which is 60 points.
        select(detail, R.id.parking_builder_fragment_extension_spinner, 1800);
        assertEquals("Pay € 0.60", text(detail, R.id.parking_builder_fragment_amount));
        payWithPoints(detail);

        waitUntil("the extension", detail::isFinishing);
        JsonArray periods;
        synchronized (server.state()) {
            periods = server.state().soste.get(50).getAsJsonArray("periods").deepCopy();
        }
        assertEquals(2, periods.size());
        JsonObject extension = periods.get(1).getAsJsonObject();
        // The extension starts where the first 30-minute period ends, its start plus 1800 s.
        assertEquals(startOf(periods.get(0).getAsJsonObject()) + 1800 * 1000L, startOf(extension));
        assertEquals(Arrays.asList(1800, 60),
                Arrays.asList(extension.get("duration").getAsInt(), extension.get("amount").getAsInt()));
        assertEquals(1250 - 60, pointsLeft());
    }

    @Test
    public void plateAddedAndPlateDeletedReachTheServer() {
        synchronized (server.state()) {
            // Plates and labels are $-separated strings in matching order, so the second label
            // goes with the second plate.
            annasInfo().addProperty("parcheggi_targhe", "AB123CD$EF456GH");
            annasInfo().addProperty("parcheggi_labels", "Car$Van");
        }
        ParkingActivity hub = openHub();
        hub.findViewById(R.id.parking_fragment_plates).performClick();
        ParkingPlatesActivity plates = openNext(ParkingPlatesActivity.class);
        ListView list = (ListView) plates.findViewById(R.id.parking_plates_list);

        ((EditText) plates.findViewById(R.id.parking_plates_targa_edit)).setText("GH789IJ");
        ((EditText) plates.findViewById(R.id.parking_plates_label_edit)).setText("Bike");
        // The session instance is kept so waitForPlates can tell when the app has replaced it with
        // the server's answer.
        Subscriber session = Subscriber.getInstance();
        plates.findViewById(R.id.parking_plates_add).performClick();
        waitForPlates(session, "AB123CD$EF456GH$GH789IJ", "Car$Van$Bike");

        session = Subscriber.getInstance();
        rowWith(list, "Van").findViewById(R.id.delete_button).performClick();
        waitForPlates(session, "AB123CD$GH789IJ", "Car$Bike");
        // Each row yields its label, then its plate; after deleting Van only Car and Bike remain,
        // in their old order.
        assertEquals(Arrays.asList("Car", "AB123CD", "Bike", "GH789IJ"), rowTexts(list));
    }

    @Test
    public void cardWithTooFewPointsPaysNothing() {
        synchronized (server.state()) {
            // 100 points is less than the 120 that one hour at the station costs.
            pointsCard().addProperty("amount", 100);
        }
        ParkingBuilderActivity builder = newSostaAtTheStation();
        select(builder, R.id.parking_builder_fragment_duration_spinner, 3600);

        payWithPoints(builder);

        // The refusal leaves the builder open, the balance at 100 and the stays as seeded.
        assertEquals("Not enough credit on the card.", message(latestDialog()));
        assertFalse(builder.isFinishing());
        assertEquals(100, pointsLeft());
        assertNothingStored();
    }

    /** Home, logged in as Anna, the Parking menu entry past its alert. */
    private static ParkingActivity openHub() {
        HomeActivity home = startApp();
        logIn("anna@fennera.test", "anna2026");
        clickMenu(home, "Parking");
        // Confirms the alert the Parking entry shows, then idles the main looper so the posted
        // start of the hub runs before openNext looks for it.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return openNext(ParkingActivity.class);
    }

    /** The hub's new parking at the station, plate AB123CD typed in. */
    private static ParkingBuilderActivity newSostaAtTheStation() {
        ParkingActivity hub = openHub();
        hub.findViewById(R.id.parking_fragment_new).performClick();
        ParkListActivity parks = openNext(ParkListActivity.class);
        waitUntil("the parks", () -> menuTitles(parks).contains("Station car park"));
        clickMenu(parks, "Station car park");
        // Returns the picker's result to the hub, which then starts the builder for the chosen
        // park.
        returnResult(hub, parks);
        ParkingBuilderActivity builder = openNext(ParkingBuilderActivity.class);
        // The builder loads the park before its fields are used; its loader is hidden once that is
        // done.
        waitUntil("the park", () -> builder.findViewById(R.id.main_loader).getVisibility() == View.GONE);
        ((EditText) builder.findViewById(R.id.parking_builder_fragment_targa)).setText("AB123CD");
        return builder;
    }

    /** Selects the spinner entry worth that many seconds and waits for the screen to take it. */
    private static void select(Activity activity, int spinnerId, int seconds) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        int position = -1;
        // The loop has no break, so with duplicate values the last matching entry is chosen; with
        // none the assert fails.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (Integer.valueOf(seconds).equals(((SpinnerItemValue) spinner.getAdapter().getItem(i)).getValue())) {
                position = i;
            }
        }
        assertTrue("no entry of " + seconds + " s", position >= 0);
        final String before = text(activity, R.id.parking_builder_fragment_amount);
        spinner.setSelection(position);
        // Waits on a change in the price text, so the chosen entry must price differently from the
        // current one.
        waitUntil("the new price", () -> !before.equals(text(activity, R.id.parking_builder_fragment_amount)));
    }

    /** From the setup page: the payment page, the points button, the points card in the picker. */
    private static void payWithPoints(ParkingBuilderActivity builder) {
        builder.findViewById(R.id.parking_builder_fragment_amount).performClick();
        builder.findViewById(R.id.parking_payment_with_fidelity_button).performClick();
        SelectFidelityActivity picker = openNext(SelectFidelityActivity.class);
        // The list view may not exist yet while the picker loads, hence the null check before
        // reading rows.
        waitUntil("the cards", () -> picker.findViewById(R.id.fidelity_list_listview) != null
                && rowTexts((ListView) picker.findViewById(R.id.fidelity_list_listview)).contains(POINTS_CARD));
        rowWith((ListView) picker.findViewById(R.id.fidelity_list_listview), POINTS_CARD).performClick();
        returnResult(builder, picker);
    }

    /** An active sosta 50 of Anna at park 502, plate EF456GH, started 10 minutes ago for 30 minutes (0.60). */
    private static void seedActiveSosta() {
        // Ten minutes back, rounded down to a whole minute: 10:47:35.200 becomes 10:47:00. That is
        // exact in a seconds-only format, so startOf gets back the same millis.
        long start = (System.currentTimeMillis() - 10 * 60 * 1000L) / 60000L * 60000L;
        // Gson's lenient parser accepts the unquoted keys and single-quoted strings.
        JsonObject sosta = new JsonParser().parse("{sosta_id: 50, subscriber_id: 101, park_id: 502, targa: 'EF456GH',"
                + " created: '', periods: [{sosta_periodo_id: 50, duration: 1800, amount: 60,"
                + " paymentmethod: {type: 'fidelity', cardNumber: '" + POINTS_CARD + "'}}]}").getAsJsonObject();
        sosta.getAsJsonArray("periods").get(0).getAsJsonObject().addProperty("startingTime", zoned(start));
        synchronized (server.state()) {
            server.state().soste.put(50, sosta);
        }
    }

    /** The list of an archive screen, once loaded. */
    private static ListView sosteList(ParkingArchiveActivity archive) {
        waitUntil("the soste", () -> archive.findViewById(R.id.main_loader).getVisibility() == View.GONE);
        return (ListView) archive.findViewById(R.id.list_layout_list);
    }

    /** The texts of every row of the list. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // The loop tolerates a list with no adapter yet and returns no texts, so callers can poll
        // on it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // On failure the message lists every row's texts for diagnosis.
        throw new AssertionError("no row with " + text + " in " + rowTexts(list));
    }

    private static boolean startsWith(List<String> texts, String prefix) {
        for (String text : texts) {
            if (text.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The dialog the app shows (it may show it from a background task's end). */
    private static AlertDialog latestDialog() {
        // The dialog may appear only once a background task ends, so it is polled until it exists
        // and is showing.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the server holds those plates and the app has taken its answer in place of session. */
    private static void waitForPlates(Subscriber session, String plates, String labels) {
        waitUntil("the plates " + plates, () -> {
            synchronized (server.state()) {
                return plates.equals(annasInfo().get("parcheggi_targhe").getAsString())
                        && labels.equals(annasInfo().get("parcheggi_labels").getAsString())
                        && Subscriber.getInstance() != session;
            }
        });
    }

    private static JsonObject annasInfo() {
        // Callers must hold the server state's monitor; this reads the shared map without locking.
        return server.state().subscribers.get(101).getAsJsonObject("info");
    }

    private static JsonObject pointsCard() {
        // Callers that change the card lock first; pointsLeft takes the lock itself.
        return server.state().fidelities.get(2);
    }

    private static int pointsLeft() {
        synchronized (server.state()) {
            return pointsCard().get("amount").getAsInt();
        }
    }

    /** The one sosta the server holds beyond the seed. */
    private JsonObject theNewSosta() {
        synchronized (server.state()) {
            List<JsonObject> added = new ArrayList<>(server.state().soste.values());
            // removeAll matches by content, as JsonObject equality compares members, so each
            // seeded stay left unchanged drops out and exactly one new stay must remain.
            added.removeAll(seededSoste.values());
            assertEquals(1, added.size());
            return added.get(0).deepCopy();
        }
    }

    private void assertNothingStored() {
        synchronized (server.state()) {
            // Map equality compares keys and JsonObject contents, so any added, removed or changed
            // stay fails.
            assertEquals(seededSoste, server.state().soste);
        }
    }

    private static String zoned(long millis) {
        return new SimpleDateFormat(ZONED, Locale.US).format(new Date(millis));
    }

    private static long startOf(JsonObject period) throws Exception {
        return new SimpleDateFormat(ZONED, Locale.US).parse(period.get("startingTime").getAsString()).getTime();
    }

    /** Posts a form as a browser does and answers the page. */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The form is written as UTF-8 bytes, so the request is sent once the stream is closed and
        // the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at input start, so next() returns the whole body as
            // one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
