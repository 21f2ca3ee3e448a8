/*
 * Robolectric tests of the customer's loyalty card screens, run against a test server whose stored
 * cards each test can read or edit while holding its lock. Each test logs in with the inherited
 * helpers, walks the app from Home to the screen under test with openNext, and waits with
 * waitUntil for views that depend on the network before asserting. The private helpers at the end
 * reduce views to plain strings so assertions compare text. They read list rows, format a card
 * number the way the card front does, find a template page by its image URL and decode the QR
 * bitmap with ZXing.
 */
package com.fennera.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.AdminConsoleActivity;
import com.pelsavik.optimum.android.activity.CardListActivity;
import com.pelsavik.optimum.android.activity.DisplayFidelityActivity;
import com.pelsavik.optimum.android.activity.FidelityActivity;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.SediListActivity;
import com.pelsavik.optimum.android.activity.SelectFidelityActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.SelectFidelityIntent;
import com.pelsavik.optimum.android.helper.fidelity.Fidelity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer's fidelity cards. Seed (fidelity.json): Anna (101) holds 1 gift 2630100000001 at sede 301
 * (credit 25.00), 2 points 2630200000002, 3 intpoints 2630200000003 and 4 charge_discount 2630200000004 at
 * sede 302; templates 401 (sede 301), 402 (every sede), 403 and 404 (sede 302).
 */
@RunWith(RobolectricTestRunner.class)
public class FidelityTest extends AppTestCase {

    @Test
    public void listShowsTheServersCards() {
        FidelityActivity fidelity = openCardList("anna@fennera.test", "anna2026");
        // Each row is the sede name and then the card number, in the order the server lists the
        // four seeded cards.
        List<List<String>> cards = Arrays.asList(
                Arrays.asList("Fennera Centro", "2630100000001"), Arrays.asList("Fennera Mercato", "2630200000002"),
                Arrays.asList("Fennera Mercato", "2630200000003"), Arrays.asList("Fennera Mercato", "2630200000004"));

        assertEquals(cards, rows(cardList(fidelity)));

        // Turned, the screen loads the cards again into one list.
        FidelityActivity turned = recreate(fidelity);
        // The loader returning to GONE is the sign that the recreated activity has finished its
        // reload; reading the list earlier could find it empty or stale.
        waitUntil("the cards again", () -> turned.findViewById(R.id.activity_fidelity_loader).getVisibility() == View.GONE);
        // A single child in the container shows that the recreated activity did not stack a second
        // list on top of the first.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(cards, rows(cardList(turned)));
    }

    @Test
    public void newCardForSedeAndTemplateIsStoredAndShown() throws Exception {
        // Removing every card of subscriber 101 under the server lock leaves the list empty and
        // makes the new card the only entry, so the later size of 1 and iterator().next() point at
        // exactly that card.
        synchronized (server.state()) {
            server.state().fidelities.values().removeIf(card -> card.get("subscriber_id").getAsInt() == 101);
        }
        FidelityActivity fidelity = openCardList("anna@fennera.test", "anna2026");
        assertEquals(0, cardList(fidelity).getAdapter().getCount());

        // The floating button starts the sede picker; each of the two pickers that follow hands
        // its choice back to the card list through returnResult before the next screen opens.
        fidelity.findViewById(R.id.fidelity_list_fab).performClick();
        SediListActivity sedi = openNext(SediListActivity.class);
        // Two menu titles means both sedi have arrived.
        waitUntil("the sedi", () -> menuTitles(sedi).size() == 2);
        clickMenu(sedi, "Fennera Centro");
        returnResult(fidelity, sedi);

        final CardListActivity templates = openNext(CardListActivity.class);
        // Template pages load their images asynchronously, so this polls until some page's image
        // URL contains /cards/402/; template 402 is offered at every sede, so it is valid at the
        // one just chosen.
        waitUntil("the templates", () -> templatePage(templates, "/cards/402/") != null);
        templatePage(templates, "/cards/402/").performClick();
        returnResult(fidelity, templates);

        DisplayFidelityActivity shown = openNext(DisplayFidelityActivity.class);
        JsonObject stored;
        synchronized (server.state()) {
            assertEquals(1, server.state().fidelities.size());
            stored = server.state().fidelities.values().iterator().next();
        }
        // The stored card links subscriber 101, template 402 and sede 301; the server assigns the
        // card number, so the front is checked through frontCode instead of a literal.
        assertEquals(Arrays.asList(101, 402, 301), Arrays.asList(stored.get("subscriber_id").getAsInt(),
                stored.get("template_id").getAsInt(), stored.get("sede_id").getAsInt()));
        assertEquals("points", stored.get("type").getAsString());
        assertEquals(frontCode(stored.get("card_number").getAsString()), text(shown, R.id.display_fidelity_code_front));
    }

    @Test
    public void shownCardCarriesItsNumberAsQrCodeAndItsOperations() throws Exception {
        // Row 0 is the gift card at sede 301.
        DisplayFidelityActivity shown = openCard(0);

        assertEquals("2 630 100 000 001", text(shown, R.id.display_fidelity_code_front));
        // The colour is compared as a full ARGB int, so the 0xFF alpha is part of the expected
        // value.
        assertEquals(0xFFFFD54F, ((TextView) shown.findViewById(R.id.display_fidelity_code_front)).getCurrentTextColor());
        assertEquals("Anna Rossi", text(shown, R.id.display_fidelity_name_front));
        // The QR image is decoded back to text, so this checks what the code encodes rather than
        // its pixels.
        assertEquals("2630100000001", qrText((ImageView) shown.findViewById(R.id.display_fidelity_qr)));
        // Only the executor and the signed amount of each operation are compared, newest first:
        // the card's 25.00 is the earlier +30.00 less the later 5.00.
        assertEquals(Arrays.asList(Arrays.asList("Marco Bianchi", "-5.00"), Arrays.asList("Marco Bianchi", "+30.00")),
                operations(shown));

        // Turned, the screen shows the same card.
        assertEquals("2 630 100 000 001", text(recreate(shown), R.id.display_fidelity_code_front));
    }

    @Test
    public void changeOnTheServerShowsAfterTheRefresh() {
        // Row 1 is the points card, which the server keeps under key 2, hence fidelities.get(2)
        // below.
        final DisplayFidelityActivity shown = openCard(1);
        final String before = text(shown, R.id.display_fidelity_credit_textview);
        synchronized (server.state()) {
            JsonObject card = server.state().fidelities.get(2);
            // Amounts are held in hundredths: 2000 is shown as 20 points, and an addendum of 750
            // is shown as +7.50.
            card.addProperty("amount", 2000);
            JsonObject op = new JsonObject();
            op.addProperty("fidelity_operation_id", 99);
            op.addProperty("op", "add");
            op.addProperty("addendum", 750);
            op.addProperty("executor_id", 102);
            op.addProperty("created", "2026-12-01 09:00:00");
            card.getAsJsonArray("operations").add(op);
        }

        // Advances the main looper's clock by five seconds so that delayed tasks due by then run,
        // letting the screen's refresh fire without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Keeping the old text lets the wait end on any change; the exact new text is asserted
        // afterwards.
        waitUntil("the refreshed credit", () -> !before.equals(text(shown, R.id.display_fidelity_credit_textview)));

        // fidelity_points_format with 20f matches the 2000 hundredths set above.
        assertEquals(app().getString(R.string.fidelity_points_format, 20f), text(shown, R.id.display_fidelity_credit_textview));
        // The operation added last appears at index 0.
        assertEquals(Arrays.asList("Marco Bianchi", "+7.50"), operations(shown).get(0));
    }

    @Test
    public void pickerReturnsTheOnlyCardOfTheShopAtOnce() {
        logIn("anna@fennera.test", "anna2026");
        // 78 is the code the picker files its result under; sede 301 holds a single card of this
        // subscriber, so the picker returns it and finishes without asking.
        final SelectFidelityActivity picker = Robolectric.buildActivity(SelectFidelityActivity.class,
                new SelectFidelityIntent(app(), "Pick", true, 78, 301)).setup().get();
        waitUntil("the picker to finish", picker::isFinishing);

        // The result intent carries card id 1, and the application holds the matching Fidelity
        // object under the same code 78.
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra(SelectFidelityIntent.EXTRA_RESULT_FIDELITY_ID, 0));
        assertEquals("gift", ((Fidelity) OptimumApplication.getInstance().popActivityResult(78)).getType());
    }

    @Test
    public void templateNotGivenAtTheSedeIsRefused() {
        logIn("anna@fennera.test", "anna2026");
        final JSONObject[] answer = new JSONObject[1];
        // Template 403 is not offered at sede 301, so the server refuses it; the callback is never
        // called, and the failure shows only as the generic network error toast.
        OptimumProxy.getInstance().createFidelity(app(), "403", "301", null, json -> answer[0] = json);
        waitUntil("the error message", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app().getString(R.string.generic_network_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(answer[0]);
        synchronized (server.state()) {
            // Matching the seeded key set proves that the refused request stored nothing.
            assertEquals(seededCards.keySet(), server.state().fidelities.keySet());
        }
    }

    @Test
    public void merchantGoesToTheAdminConsole() {
        // Logged in as the merchant, "Loyalty card" leads to the card screen, which hands over to
        // the admin console and finishes itself.
        HomeActivity home = startApp();
        logIn("marco@fennera.test", "marco2026");
        clickMenu(home, "Loyalty card");
        final FidelityActivity fidelity = openNext(FidelityActivity.class);

        nextStartedIntent(AdminConsoleActivity.class);
        assertTrue(fidelity.isFinishing());
    }

    /** Logs in, opens "Loyalty card" from Home and waits for the card list. */
    private static FidelityActivity openCardList(String email, String password) {
        HomeActivity home = startApp();
        logIn(email, password);
        clickMenu(home, "Loyalty card");
        final FidelityActivity fidelity = openNext(FidelityActivity.class);
        // The list view exists only once its fragment is attached, and the loader hides after the
        // cards arrive; both conditions must hold before rows are read.
        waitUntil("the card list", () -> fidelity.findViewById(R.id.fidelity_list_listview) != null
                && fidelity.findViewById(R.id.fidelity_list_loader).getVisibility() == View.GONE);
        return fidelity;
    }

    private static ListView cardList(Activity fidelity) {
        return (ListView) fidelity.findViewById(R.id.fidelity_list_listview);
    }

    /** Opens Anna's card at that row of her list. */
    private static DisplayFidelityActivity openCard(int row) {
        ListView list = cardList(openCardList("anna@fennera.test", "anna2026"));
        // getView builds a fresh row for that position, and clicking it runs the row's own
        // listener, which opens the card screen.
        list.getAdapter().getView(row, null, list).performClick();
        return openNext(DisplayFidelityActivity.class);
    }

    /** Executor and amount of each operation row. */
    private static List<List<String>> operations(Activity shown) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> row : rows((ListView) shown.findViewById(R.id.fidelity_operation_list))) {
            // Rows can hold different numbers of texts, so the last one is taken as the amount
            // whatever lies between.
            out.add(Arrays.asList(row.get(0), row.get(row.size() - 1)));
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "2630100000001" as the front of the card shows it: "2 630 100 000 001". */
    private static String frontCode(String number) {
        // The first digit stands alone, and a space goes before every third digit after it: for 13
        // digits, indices 1, 4, 7 and 10 each start a group of three.
        StringBuilder out = new StringBuilder(number.substring(0, 1));
        for (int i = 1; i < number.length(); i++) {
            out.append((i - 1) % 3 == 0 ? " " : "").append(number.charAt(i));
        }
        return out.toString();
    }

    /** The page of the template picker whose image URL contains that part. */
    private static View templatePage(CardListActivity templates, String urlPart) throws Exception {
        ViewPager pager = (ViewPager) templates.findViewById(R.id.create_fidelity_pager);
        // mUrl is NetworkImageView's private field holding the requested image URL, read here by
        // reflection.
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        // Only the pages the pager has created as children are searched, so null can also mean not
        // created yet; callers poll until the result is non-null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object imageUrl = url.get(pager.getChildAt(i).findViewById(R.id.fidelity_template_item_image));
            if (imageUrl != null && imageUrl.toString().contains(urlPart)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String qrText(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills the array row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer reduces luminance to black and white; decode throws when no QR code is
        // found, so the test fails instead of receiving null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
