/*
 * Robolectric tests for startup: launching the app, the home menu built from the server, the
 * slideshow when home starts again, secondary menus, inline links that open a web view, a menu
 * alert the user can suppress, and startup failing for a client id the server rejects. startAgain
 * replays stop, restart and start on a live home activity and then runs the queued main-thread
 * work. Tests that change the server's client data do it under the state's lock and restore it in
 * a finally block.
 */
package com.fennera.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.ParkingActivity;
import com.pelsavik.optimum.android.activity.SecondaryMenuActivity;
import com.pelsavik.optimum.android.activity.WebViewActivity;
import com.google.gson.JsonPrimitive;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void startReachesHomeWithTheServersMenu() {
        HomeActivity home = startApp();

        assertTrue(menuTitles(home).containsAll(Arrays.asList("News", "Events", "About us", "Our shops",
                "Online shop", "Loyalty card", "Parking", "Calendar", "Radio Fennera", "Information", "Settings")));
    }

    @Test
    public void slideshowPagesGoWithTheSlideshowItReplaces() {
        HomeActivity home = startApp();
        // The slideshow fills after its gallery loads, so the test waits for pages before
        // replacing it.
        waitUntil("the slideshow", () -> slideshowPages(home) > 0);

        // Home started again puts a new slideshow in place of the old one, here twice while the
        // server holds its answers, so the first new slideshow is gone when its gallery comes.
        synchronized (server.state()) {
            startAgain(home);
            startAgain(home);
        }
        waitUntil("the new slideshow", () -> slideshowPages(home) > 0);

        int added = 0;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Null entries and fragments that are not added are skipped, so only live fragments
            // count towards the expected two.
            added += fragment != null && fragment.isAdded() ? 1 : 0;
        }
        assertEquals("the content and the menu", 2, added);
    }

    private static void startAgain(HomeActivity home) {
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(home);
        // Idling the main looper runs what the lifecycle calls posted, so the caller sees their
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int slideshowPages(HomeActivity home) {
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.gallery_slideshow_pager);
        return pager == null ? 0 : pager.getChildCount();
    }

    @Test
    public void nodeWithChildrenOpensSecondaryMenu() {
        HomeActivity home = startApp();

        clickMenu(home, "Information");

        SecondaryMenuActivity secondary = openNext(SecondaryMenuActivity.class);
        assertEquals(Arrays.asList("Our shop", "Contacts", "Price list"), menuTitles(secondary));

        // Back from the secondary menu, Home starts again and still holds one content and one menu.
        startAgain(home);
        // A single child in each container shows that starting again replaced the content and the
        // menu instead of adding new copies.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.home_content)).getChildCount());
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.menu_fragment)).getChildCount());
    }

    @Test
    public void inlineLinkOpensWebView() {
        HomeActivity home = startApp();
        clickMenu(home, "Information");
        SecondaryMenuActivity secondary = openNext(SecondaryMenuActivity.class);

        clickMenu(secondary, "Our shop");

        Intent intent = nextStartedIntent(WebViewActivity.class);
        // The link is resolved against the stub server's base URL and passed in the intent's URL
        // extra.
        assertEquals(server.baseUrl() + "/pagine/chi-siamo.html", intent.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void alertShowsUntilSuppressed() {
        HomeActivity home = startApp();

        clickMenu(home, "Parking");
        // the dialog is shown from an AsyncTask's onPostExecute
        waitUntil("the menu alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Ticking the dialog's checkbox before confirming suppresses the alert for later taps on
        // the same node.
        firstOf(alert.getWindow().getDecorView(), CheckBox.class).performClick();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStartedIntent(ParkingActivity.class);

        clickMenu(home, "Parking");
        nextStartedIntent(ParkingActivity.class);
        // The same dialog object is still the latest one, so the second tap started parking
        // without showing a new alert.
        assertSame(alert, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unknownClientGivesErrorAndNoHome() {
        synchronized (server.state()) {
            // The client id is replaced before launch and set back to 7 in the finally block, even
            // if an assertion fails.
            server.state().client.add("client_id", new JsonPrimitive(8));
        }
        try {
            launch();
            waitUntil("the error message", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals(app().getString(com.pelsavik.optimum.android.R.string.generic_network_error_message),
                    ShadowToast.getTextOfLatestToast());
            // After the error no activity is started, so the app does not reach home.
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            synchronized (server.state()) {
                server.state().client.add("client_id", new JsonPrimitive(7));
            }
        }
    }
}
