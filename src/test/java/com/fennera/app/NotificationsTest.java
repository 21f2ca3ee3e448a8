/*
 * Robolectric tests of the notifications screen and of push handling. They drive the app through
 * the base class's helpers, such as startApp, logIn, clickMenu, openNext and waitUntil, against a
 * stub server whose shared state this class reads and changes only inside blocks synchronized on
 * server.state(). List tests open the screen and read each row by inflating it from the adapter.
 * They check whether a row is read both on screen, where an unread title is bold, and in the
 * server's notification records; the @After hook puts the read flags back. Push tests start the
 * listener services directly with a Bundle of message extras and inspect the notifications shadow;
 * token tests wait until a server device record holds the instance-ID token.
 */
package com.fennera.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.stubs.server.State;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.NotificheActivity;
import com.pelsavik.optimum.android.activity.PostDetailActivity;
import com.pelsavik.optimum.android.activity.SplashActivity;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.firebase.OptimumFcmListenerService;
import com.pelsavik.optimum.android.gcm.OptimumGcmListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestCase {
    // Anna's notifications in stubs/server/data/notifications.json, newest first.
    private static final String CHEESE = "Spring cheese is here: come and taste it";
    private static final String FESTIVAL = "The cheese festival is on 6 June";
    private static final String WELCOME = "Welcome to the Fennera app!";
    /**
     * Post path carried by the first notification and by the test push; the detail screen it opens
     * must end up showing CHEESE_TITLE.
     */
    private static final String CHEESE_PATH = "contenuti/31";
    private static final String CHEESE_TITLE = "Spring cheese is here";

    /**
     * Runs after every test, because marking rows read changes the shared server records that
     * later tests read.
     */
    @After
    public void restoreNotifications() {
        synchronized (server.state()) {
            for (JsonObject n : server.state().notifications) {
                // Puts the seed back: only notify_id 2 is read (1) and every other record is
                // unread (0), whatever the test marked.
                n.addProperty("read", n.get("notify_id").getAsInt() == 2 ? 1 : 0);
            }
        }
    }

    @Test
    public void listShowsTheSubscribersNotifications() {
        Activity screen = openNotifications();

        // Rows come newest first; the first two carry an "Open" badge text, while the third row
        // yields only its text and date.
        assertEquals(Arrays.asList(
                Arrays.asList(CHEESE, "20/04/2026 08:05", "Open"),
                Arrays.asList(FESTIVAL, "03/04/2026 09:10", "Open"),
                Arrays.asList(WELCOME, "20/02/2026 18:00")), rowTexts(screen));
        // Row 0 is unread, so its title is bold; row 2 is the seeded read one, so it is not.
        assertTrue(isBold(screen, 0));
        assertFalse(isBold(screen, 2));
    }

    @Test
    public void leavingBeforeTheListArrivesIsQuiet() {
        startApp();
        logIn("anna@fennera.test", "anna2026");
        final boolean[] listArrived = {false};
        // The |= keeps the flag true once any finished request's URL contains "/notifiche", even
        // if other requests finish after it.
        OptimumProxy.getInstance().getRequestQueue().addRequestFinishedListener(
                request -> listArrived[0] |= request.getUrl().contains("/notifiche"));

        // The server answers only once the screen is gone.
        synchronized (server.state()) {
            // The whole lifecycle, up to destroy, runs while this thread holds the server state's
            // monitor. The list's reply is therefore handled only after the activity is gone. The
            // test passes if that late reply is handled without an exception.
            Robolectric.buildActivity(NotificheActivity.class, new Intent(app(), NotificheActivity.class))
                    .setup().pause().stop().destroy();
        }

        waitUntil("the list's reply", () -> listArrived[0]);
    }

    @Test
    public void openMarksItReadAndOpensItsPost() {
        Activity screen = openNotifications();

        // Clicks the badge on a freshly inflated view, so the click goes through whatever listener
        // the adapter sets in getView.
        badgeOf(screen, 0).performClick();

        // The started intent is checked first; the read mark is a separate server round trip
        // awaited next.
        Intent intent = nextStartedIntent(PostDetailActivity.class);
        assertEquals(CHEESE_PATH, intent.getStringExtra(PostContentIntent.EXTRA_URL));
        waitUntilShownRead(screen, 0);
        // The asserts tie row 0 to notify_id 3; notify_id 1, shown in row 1, must stay unread
        // after only row 0 is opened.
        assertEquals(1, notification(3).get("read").getAsInt());
        assertEquals(0, notification(1).get("read").getAsInt());
        // Building the detail from the captured intent proves the path loads the right post, not
        // just that it was passed along.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitUntilShown(detail, CHEESE_TITLE);
    }

    @Test
    public void quickTapsAreMarkedReadTogether() {
        Activity screen = openNotifications();

        // Two clicks with no wait between them: the second marking starts before the first reply
        // has redrawn the list.
        badgeOf(screen, 0).performClick();
        badgeOf(screen, 1).performClick();

        // Waiting on row 1 suffices, since both server flags are then asserted and row 0 must
        // already be plain.
        waitUntilShownRead(screen, 1);
        assertFalse(isBold(screen, 0));
        assertEquals(1, notification(3).get("read").getAsInt());
        assertEquals(1, notification(1).get("read").getAsInt());
    }

    @Test
    public void sessionUnknownToServerShowsErrorAndNoRows() {
        logIn("anna@fennera.test", "anna2026");
        synchronized (server.state()) {
            // Emptying the server's sessions after login leaves the app holding a session the
            // server no longer recognises.
            server.state().subscriberSessions.clear();
        }

        final Activity screen = Robolectric.buildActivity(NotificheActivity.class,
                new Intent(app(), NotificheActivity.class)).setup().get();

        // The toast may appear only once the background request ends, so its presence is polled.
        waitUntil("the error message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app().getString(R.string.generic_network_error_message), ShadowToast.getTextOfLatestToast());
        // The list stays GONE, the state openNotifications waits to leave, so no rows are shown.
        assertEquals(View.GONE, screen.findViewById(R.id.notifiche_layout_list).getVisibility());
    }

    @Test
    public void pushWithPathPostsNotificationOpeningThePost() throws Exception {
        startApp();

        // The id "5" sent in the message becomes the notification's id in the manager, which the
        // next line looks up.
        deliver(OptimumFcmListenerService.class, message("Taste the spring cheese today", CHEESE_PATH, "5"));

        Notification notification = shadowOf(notificationManager()).getNotification(5);
        assertEquals("Taste the spring cheese today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Fires the pending intent as a tap would; openNext then picks up the activity it started.
        notification.contentIntent.send();
        PostDetailActivity detail = openNext(PostDetailActivity.class);
        assertEquals(CHEESE_PATH, detail.getIntent().getStringExtra(PostContentIntent.EXTRA_URL));
        waitUntilShown(detail, CHEESE_TITLE);
    }

    @Test
    public void gcmPushWithoutPathOpensSplashUnderItsId() throws Exception {
        deliver(OptimumGcmListenerService.class, message("See you at the market", null, "7"));

        Notification notification = shadowOf(notificationManager()).getNotification(7);
        // Without a pushpath the tap target is the splash screen; the lookup by 7 shows the
        // message's id is still used.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithoutIdGetsANewIdEachTime() {
        // One message has no notify_id and the other has a non-numeric one. Both must still get
        // distinct ids, so two notifications remain instead of one replacing the other.
        deliver(OptimumFcmListenerService.class, message("One", null, null));
        deliver(OptimumFcmListenerService.class, message("Two", null, "none"));

        assertEquals(2, shadowOf(notificationManager()).size());
    }

    @Test
    public void firebaseTokenRefreshReachesTheDevice() {
        startApp();
        // The startup token is recorded and then cleared on the server, so only the refresh below
        // can put it back.
        String token = waitForStartupToken();

        // Fully qualified because the Firebase and GCM services share the simple name
        // OptimumIDListenerService.
        deliver(com.pelsavik.optimum.android.firebase.OptimumIDListenerService.class, new Bundle());

        waitUntilServerHolds(token);
    }

    @Test
    public void gcmTokenRefreshReachesTheDevice() {
        startApp();
        String token = waitForStartupToken();

        deliver(com.pelsavik.optimum.android.gcm.OptimumIDListenerService.class, new Bundle());

        waitUntilServerHolds(token);
    }

    /**
     * Returns only once the list view is VISIBLE, which happens after the server's list has been
     * shown.
     */
    private static Activity openNotifications() {
        HomeActivity home = startApp();
        logIn("anna@fennera.test", "anna2026");
        clickMenu(home, "Notifications");
        final NotificheActivity screen = openNext(NotificheActivity.class);
        waitUntil("the notifications", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.notifiche_layout_list).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    private static List<List<String>> rowTexts(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.notifiche_layout_list);
        List<List<String>> rows = new ArrayList<>();
        // getView with a null convertView inflates a new row each time, so the texts reflect the
        // adapter's current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static View row(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.notifiche_layout_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean isBold(Activity screen, int position) {
        Typeface typeface = ((TextView) row(screen, position).findViewById(R.id.menu_list_item_title)).getTypeface();
        // A null typeface counts as not bold; otherwise the BOLD bit of its style decides.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static View badgeOf(Activity screen, int position) {
        return row(screen, position).findViewById(R.id.menu_list_item_badge);
    }

    /** Waits until the list the server answers to the marking shows that row as read. */
    private static void waitUntilShownRead(final Activity screen, final int position) {
        waitUntil("row " + position + " shown as read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !isBold(screen, position);
            }
        });
    }

    private static void waitUntilShown(final Activity activity, final String text) {
        waitUntil(text + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /**
     * Returns a deep copy, so assertions read a snapshot taken under the lock rather than a record
     * the server may still change. An unknown id fails the test.
     */
    private static JsonObject notification(int notifyId) {
        synchronized (server.state()) {
            for (JsonObject n : server.state().notifications) {
                if (n.get("notify_id").getAsInt() == notifyId) {
                    return n.deepCopy();
                }
            }
        }
        throw new AssertionError("no notification " + notifyId);
    }

    private static Bundle message(String alert, String pushpath, String notifyId) {
        Bundle extras = new Bundle();
        // Every message carries a sender; alert is put even when null, while pushpath and
        // notify_id are left out when null, so a missing key can be tested.
        extras.putString("from", "1234567890");
        extras.putString("alert", alert);
        if (pushpath != null) {
            extras.putString("pushpath", pushpath);
        }
        if (notifyId != null) {
            extras.putString("notify_id", notifyId);
        }
        return extras;
    }

    /** Starts the service with that intent, as the host does when a message or a token arrives. */
    private static void deliver(Class<? extends Service> service, Bundle extras) {
        Intent intent = new Intent(app(), service).putExtras(extras);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as one delivery from
        // the system would.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The token the start sends; once the server holds it, the devices forget it for the refresh to resend. */
    private static String waitForStartupToken() {
        // Read before waiting, so the value compared later is the one the app sent at startup.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntilServerHolds(token);
        synchronized (server.state()) {
            for (State.Device device : server.state().devices.values()) {
                // Clears every device, not one, since which record the app registered is not
                // checked here.
                device.pushToken = null;
            }
        }
        return token;
    }

    private static void waitUntilServerHolds(final String token) {
        waitUntil("the device to hold the push token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.state()) {
                    for (State.Device device : server.state().devices.values()) {
                        // Comparing token.equals(pushToken) lets devices whose token is null be
                        // skipped without special handling.
                        if (token.equals(device.pushToken)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
    }
}
