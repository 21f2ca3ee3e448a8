/*
 * Robolectric tests of the merchant's loyalty card console, reached from Home through the card
 * screen, which forwards a merchant to the console. Each test reaches a card profile in one of two
 * ways: by handing a scan result back to the console, or by walking the sede and subscriber lists.
 * It then acts through the profile's dialogs or the report's date picker and checks both the
 * screen and the test server's stored cards while holding the server lock. The server keeps
 * amounts in hundredths of what the screen shows. For the report, the test gives Robolectric's
 * WebView a frame, a content height and a scale, so that the page can become a PDF attachment.
 */
package com.fennera.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.lowagie.text.pdf.PdfReader;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.AdminConsoleActivity;
import com.pelsavik.optimum.android.activity.FidelityActivity;
import com.pelsavik.optimum.android.activity.FidelityForAdminActivity;
import com.pelsavik.optimum.android.activity.FidelityProfileActivity;
import com.pelsavik.optimum.android.activity.FromToDatePicker;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.OptimumCaptureActivity;
import com.pelsavik.optimum.android.activity.ReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The merchant's side of the fidelity cards. Marco (102, esercente 201, shops 301 and 302) reaches the
 * console from "Loyalty card". Seed (fidelity.json): Anna's gift card 2630100000001 at 301 (25.00), and at
 * 302 points 2630200000002 (12.50, +12.50 on 17/10/2026), intpoints 2630200000003 (8, +5 on 24/10/2026, +3 on
 * 14/11/2026) and charge_discount 2630200000004 (4.00, +4.00 on 10/10/2026), every operation made by Marco.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest extends AppTestCase {

    @Test
    public void scanResultOpensTheProfileOfThatCard() {
        AdminConsoleActivity console = openConsole();
        // With the merchant logged in, the console hides its open-console button and shows the
        // scan and card-list buttons.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.VISIBLE), Arrays.asList(
                console.findViewById(R.id.open_admin_console_button).getVisibility(),
                console.findViewById(R.id.scan_card_button).getVisibility(),
                console.findViewById(R.id.card_list_button).getVisibility()));

        FidelityProfileActivity profile = scan(console, "2630200000002");

        assertEquals(Arrays.asList("Anna Rossi", "ID: 2 630 200 000 002", "12.50"), Arrays.asList(
                text(profile, R.id.fidelity_profile_name), text(profile, R.id.fidelity_profile_id),
                text(profile, R.id.fidelity_profile_credit)));
        // Each profile row holds the executor, the signed amount, the date and the hour.
        assertEquals(Arrays.asList(Arrays.asList("Marco Bianchi", "+12.50", "17/10/2026", "11:20")), operations(profile));
    }

    @Test
    public void addingAndSubtractingChangeTheAmountAndListTheOperations() {
        final FidelityProfileActivity profile = scan(openConsole(), "2630200000002");

        // Starting from 12.50, adding 5 gives 17.50 and subtracting 2 gives 15.50, which the
        // server stores as 1550.
        operate(profile, R.id.fidelity_profile_add_credit_button, "5");
        // Waiting for the new row before the next step keeps the second dialog from opening before
        // the first operation is saved.
        waitUntil("the added points", () -> operations(profile).size() == 2);
        operate(profile, R.id.fidelity_profile_sub_credit_button, "2");
        waitUntil("the subtracted points", () -> operations(profile).size() == 3 && text(profile, R.id.fidelity_profile_credit).equals("15.50"));

        // Column 1 holds the amounts, newest first.
        assertEquals(Arrays.asList("-2.00", "+5.00", "+12.50"), column(operations(profile), 1));
        synchronized (server.state()) {
            JsonObject card = server.state().fidelities.get(2);
            assertEquals(1550, card.get("amount").getAsInt());
            JsonArray ops = card.getAsJsonArray("operations");
            // Each stored operation holds its kind, its addendum in hundredths (negative for a
            // subtraction) and executor 102, the merchant.
            assertEquals(Arrays.asList("add 500 102", "sub -200 102"), Arrays.asList(op(ops, ops.size() - 2), op(ops, ops.size() - 1)));
        }
    }

    @Test
    public void subtractingMoreThanTheBalanceTakesItToZero() {
        final FidelityProfileActivity profile = scan(openConsole(), "2630100000001");

        // Subtracting 30 from 25.00 stops at zero: the amount becomes 0, and the stored operation
        // is -2500, the balance actually removed, not -3000.
        operate(profile, R.id.fidelity_profile_sub_credit_button, "30");
        // Three rows are the gift card's two seeded operations plus the new one.
        waitUntil("the new operation", () -> operations(profile).size() == 3 && text(profile, R.id.fidelity_profile_credit).equals("0.00"));

        assertEquals("-25.00", operations(profile).get(0).get(1));
        synchronized (server.state()) {
            JsonObject card = server.state().fidelities.get(1);
            assertEquals(0, card.get("amount").getAsInt());
            JsonArray ops = card.getAsJsonArray("operations");
            assertEquals("sub -2500 102", op(ops, ops.size() - 1));
        }
    }

    @Test
    public void discountIsSetAsAPercentage() {
        synchronized (server.state()) {
            // The points card becomes a discount of 1000 hundredths.
            server.state().fidelities.get(2).addProperty("type", "discount");
            server.state().fidelities.get(2).addProperty("amount", 1000);
        }
        final FidelityProfileActivity profile = scan(openConsole(), "2630200000002");

        // A value of 150 is refused with the discount error toast, and both buttons stay enabled
        // so that a second value can be entered.
        operate(profile, R.id.fidelity_profile_add_credit_button, "150");
        waitUntil("the refusal", () -> app().getString(R.string.operation_type_discount_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(profile.findViewById(R.id.fidelity_profile_add_credit_button).isEnabled());
        assertTrue(profile.findViewById(R.id.fidelity_profile_sub_credit_button).isEnabled());
        // Entering 15 sets the discount to 15 rather than adding to it: the amount goes from 1000
        // to 1500, and the logged add is the difference, 500.
        operate(profile, R.id.fidelity_profile_add_credit_button, "15");
        waitUntil("the new discount", () -> text(profile, R.id.fidelity_profile_credit).equals("15"));

        synchronized (server.state()) {
            JsonObject card = server.state().fidelities.get(2);
            assertEquals(1500, card.get("amount").getAsInt());
            JsonArray ops = card.getAsJsonArray("operations");
            assertEquals("add 500 102", op(ops, ops.size() - 1));
        }
    }

    @Test
    public void chargeDiscountIsChangedFromItsPanel() {
        final FidelityProfileActivity profile = scan(openConsole(), "2630200000004");
        // The charge_discount card starts with a discount_to_charge of 10.
        assertEquals(app().getString(R.string.discount_to_charge_label_format, 10), text(profile, R.id.fidelity_profile_discount_to_charge));

        // The panel's dialog sets discount_to_charge to 25 and leaves the card's amount at 400.
        operate(profile, R.id.fidelity_profile_charge_discount_data, "25");
        waitUntil("the new discount", () -> text(profile, R.id.fidelity_profile_discount_to_charge)
                .equals(app().getString(R.string.discount_to_charge_label_format, 25)));

        synchronized (server.state()) {
            JsonObject card = server.state().fidelities.get(4);
            assertEquals(Arrays.asList(25, 400), Arrays.asList(card.get("discount_to_charge").getAsInt(), card.get("amount").getAsInt()));
        }
    }

    @Test
    public void sedeListCountsTheCardsAndOpensTheSubscribers() {
        synchronized (server.state()) {
            // A card number with letters: the list hands the profile its readable, uppercased form.
            server.state().fidelities.get(3).addProperty("card_number", "2630200abc003");
        }
        final FidelityForAdminActivity admin = openCardList();

        // Each sede row holds the name, the address, the id and the number of cards; sede 301
        // holds one card and sede 302 holds three.
        assertEquals(Arrays.asList(Arrays.asList("Fennera Centro", "Via del Mercato 12, Fennera", "301", "1"),
                Arrays.asList("Fennera Mercato", "Piazza del Foro Boario 4, Fennera", "302", "3")), rows(sediList(admin)));
        // Row 1 is sede 302.
        final ListView subscribers = openSubscribers(admin, 1);
        assertEquals("Fennera Mercato: 3 cards", text(admin, R.id.fidelity_subscriber_list_title));
        // Numbers are grouped as on the card front, and letters come out uppercased.
        assertEquals(Arrays.asList("ID: 2 630 200 000 002", "ID: 2 630 200 ABC 003", "ID: 2 630 200 000 004"), column(rows(subscribers), 1));

        admin.findViewById(R.id.fidelity_subscriber_list_search).performClick();
        // The search view is looked up in the window's view tree after the search button expands
        // it; the lowercase query still matches the card whose number has letters, narrowing the
        // list to one row.
        firstOf(admin.getWindow().getDecorView(), SearchView.class).setQuery("abc00", false);
        waitUntil("the search", () -> subscribers.getAdapter().getCount() == 1);
        // performItemClick receives the fresh row view together with its position and id, and the
        // item listener opens that subscriber's profile.
        subscribers.performItemClick(subscribers.getAdapter().getView(0, null, subscribers), 0, 0);
        FidelityProfileActivity profile = profileLoaded(openNext(FidelityProfileActivity.class));
        // The profile shows the same uppercased, grouped number and the intpoints balance of 8
        // without decimals.
        assertEquals(Arrays.asList("ID: 2 630 200 ABC 003", "8"),
                Arrays.asList(text(profile, R.id.fidelity_profile_id), text(profile, R.id.fidelity_profile_credit)));
    }

    @Test
    public void reportForARangeHoldsOnlyItsOperationsAndBecomesAPdf() throws Exception {
        FidelityForAdminActivity admin = openCardList();
        openSubscribers(admin, 1);
        shadowOf(admin).clickMenuItem(R.id.action_report);
        FromToDatePicker picker = openNext(FromToDatePicker.class);
        ((DatePicker) picker.findViewById(R.id.from_date_picker)).updateDate(2026, 9, 1);
        ((DatePicker) picker.findViewById(R.id.to_date_picker)).updateDate(2026, 9, 20);
        // Confirming finishes the picker, and its result is then handed to the list screen by hand
        // through receiveResult.
        picker.findViewById(R.id.action_confirm_date).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(admin).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final ReportActivity report = openNext(ReportActivity.class);
        final WebView page = (WebView) report.findViewById(R.id.report_webview);
        // getLastLoadData stays null until the report screen loads its HTML into the WebView.
        waitUntil("the report page", () -> shadowOf(page).getLastLoadData() != null);

        String html = shadowOf(page).getLastLoadData().data;
        // DatePicker months count from zero, so month 9 above is the tenth month; the range covers
        // the operations of the points and charge_discount cards of sede 302.
        assertTrue(html, html.contains("01/10/2026") && html.contains("20/10/2026")
                && html.contains("2 630 200 000 002") && html.contains("17/10/2026 11:20") && html.contains("12.50")
                && html.contains("2 630 200 000 004") && html.contains("10/10/2026 16:05"));
        // The intpoints card is absent because all its operations fall after the range, and the
        // gift card is absent because it belongs to sede 301.
        assertFalse(html, html.contains("2 630 200 000 003") || html.contains("24/10/2026") || html.contains("2 630 100 000 001"));

        // The browser's part: it lays the page out (three A4 slices long) and tells the client it finished.
        render(page, 3);
        // The send action does not exist until the page reports that it has finished.
        assertNull(report.findViewById(R.id.action_send_via_mail));
        // onPageFinished is called by hand because no browser runs it; idling the looper then lets
        // the work it posted run, after which the send action exists.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        report.findViewById(R.id.action_send_via_mail).performClick();
        // peekNextStartedActivity checks without consuming, so the next call still receives the
        // same intent.
        waitUntil("the mail", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The selector carries the mailto scheme and the ACTION_SEND intent carries the PDF
        // stream.
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        assertEquals("mailto", mail.getSelector().getData().getScheme());
        File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try {
            // The three pages match the three A4 slices of content height that render sets; the
            // file is deleted even when the count is wrong.
            assertEquals(3, new PdfReader(pdf.getAbsolutePath()).getNumberOfPages());
        } finally {
            pdf.delete();
        }
    }

    /** Logs Marco in and opens the console from "Loyalty card", where the app sends a merchant. */
    private static AdminConsoleActivity openConsole() {
        HomeActivity home = startApp();
        logIn("marco@fennera.test", "marco2026");
        clickMenu(home, "Loyalty card");
        // The card screen opens first and forwards a merchant to the console, so both screens are
        // taken from the started-activity queue in that order.
        openNext(FidelityActivity.class);
        return openNext(AdminConsoleActivity.class);
    }

    /** Scans that text with the console: the capture screen answers as the library's CaptureActivity does. */
    private static FidelityProfileActivity scan(AdminConsoleActivity console, String text) {
        // Granting the camera permission beforehand lets the scan button start the capture screen
        // directly.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        console.findViewById(R.id.scan_card_button).performClick();
        Intent capture = nextStartedIntent(OptimumCaptureActivity.class);
        // The capture screen is asked for QR codes only.
        assertEquals("QR_CODE", capture.getStringExtra(Intents.Scan.FORMATS));
        // The reply uses the library's scan action and result extras, which are the keys the
        // console reads.
        Intent result = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(console).receiveResult(capture, Activity.RESULT_OK, result);
        return profileLoaded(openNext(FidelityProfileActivity.class));
    }

    private static FidelityProfileActivity profileLoaded(final FidelityProfileActivity profile) {
        waitUntil("the profile", () -> profile.findViewById(R.id.fidelity_profile_loader).getVisibility() == View.GONE);
        return profile;
    }

    /** Taps an operation button (or the charge-discount panel) and confirms that value in its dialog. */
    private static void operate(FidelityProfileActivity profile, int button, String value) {
        profile.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is the latest one shown, and its first EditText is the value field.
        firstOf(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the request goes out before
        // the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Executor, amount, date and hour of each operation row of the profile. */
    private static List<List<String>> operations(FidelityProfileActivity profile) {
        ViewGroup rows = (ViewGroup) profile.findViewById(R.id.fidelity_profile_previous_operations_layout);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each child of the layout is one operation row.
            out.add(texts(rows.getChildAt(i)));
        }
        return out;
    }

    private static String op(JsonArray ops, int index) {
        JsonObject op = ops.get(index).getAsJsonObject();
        // Formats a stored operation as kind, addendum and executor, for example "add 500 102".
        return op.get("op").getAsString() + " " + op.get("addendum").getAsInt() + " " + op.get("executor_id").getAsInt();
    }

    /** Marco's console, then its card list button, until the sedi are listed. */
    private static FidelityForAdminActivity openCardList() {
        openConsole().findViewById(R.id.card_list_button).performClick();
        final FidelityForAdminActivity admin = openNext(FidelityForAdminActivity.class);
        // The list can exist before its adapter is set, so both are checked.
        waitUntil("the sedi", () -> sediList(admin) != null && sediList(admin).getAdapter() != null);
        return admin;
    }

    private static ListView sediList(Activity admin) {
        return (ListView) admin.findViewById(R.id.fidelity_sedi_list_listview);
    }

    /** Taps the sede at that row and waits for its subscribers. */
    private static ListView openSubscribers(final FidelityForAdminActivity admin, int row) {
        ListView sedi = sediList(admin);
        // The row number also serves as the position and the id of the click.
        sedi.performItemClick(sedi.getAdapter().getView(row, null, sedi), row, row);
        waitUntil("the subscribers", () -> {
            ListView list = (ListView) admin.findViewById(R.id.fidelity_subscriber_list_listview);
            return list != null && list.getAdapter() != null;
        });
        return (ListView) admin.findViewById(R.id.fidelity_subscriber_list_listview);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's WebView has no browser behind it: it neither takes the frame its parent lays out nor
     * measures and scales its page. Give it both, the page being that many A4 slices of its width long, at the
     * screen's density.
     */
    private static void render(WebView page, int slices) throws Exception {
        // Setting mRight and mBottom directly gives the view a frame of its measured size, so that
        // getWidth and getHeight return it.
        ReflectionHelpers.setField(page, "mRight", page.getMeasuredWidth());
        ReflectionHelpers.setField(page, "mBottom", page.getMeasuredHeight());
        // 842 by 595 is the A4 page in points; for three slices the height is ceil(2.5 × width ×
        // 673.6 / 505.75), about 3.33 times the width, which is half a slice short of three.
        final int contentHeight = (int) Math.ceil((slices - 0.5) * page.getWidth() * (842 * 0.8) / (595 * 0.85));
        final Object provider = ReflectionHelpers.getField(page, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        // A dynamic proxy over the WebViewProvider interface replaces the provider; it answers two
        // methods itself and passes every other call to the provider it replaces.
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("getContentHeight")) {
                        return contentHeight;
                    }
                    if (method.getName().equals("getScale")) {
                        // The page scale is the display density.
                        return page.getResources().getDisplayMetrics().density;
                    }
                    try {
                        return method.invoke(provider, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause surfaces the provider's own exception rather than
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }
}
