/*
 * Robolectric tests that drive the calendar screens through the app's UI against a stub server,
 * whose shared state they seed and inspect under its lock. Each test logs in and opens the
 * calendar from Home through openCalendar and showCalendar. It then finds a day's row with dayRow,
 * which counts the month headers starting from the current month. The private-event tests go
 * through openDay and fillAndSave, then check three places: the server's privateEvents map, the
 * AlarmManager shadow, and the reminder strings kept in shared preferences for the boot receiver.
 * forgetPrivateEvents runs after every test, so posts and private events added by one test are
 * gone before the next.
 */
package com.fennera.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.CalendarActivity;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.fragment.CalendarDayDetailFragment;
import com.pelsavik.optimum.android.fragment.CalendarFragment;
import com.pelsavik.optimum.android.fragment.CalendarPrivateEventDetailFragment;
import com.pelsavik.optimum.android.services.BootReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTestCase {
    // The calendar node's highlightedBgColor in stubs/server/data/menus.json.
    private static final int HIGHLIGHT = Color.parseColor("#FFE0B2");
    /**
     * Subscriber id of the account the private-event tests log in with; onlyPrivateEventOf checks
     * it against id_subscriber.
     */
    private static final int MARCO = 102;
    /**
     * Subscriber id of the other account, used to seed an event that must not be listed.
     */
    private static final int ANNA = 101;
    /**
     * post_id of the public event that calendarShowsPublicEventsOnTheirDays adds and
     * forgetPrivateEvents removes.
     */
    private static final int MARKET = 531;

    /**
     * Set by showCalendar and read by dayRow and currentFragment, so these work only after the
     * calendar has been opened.
     */
    private CalendarActivity calendar;
    /**
     * Kept so that showCalendar can reopen the calendar from the same Home after the calendar
     * activity is finished.
     */
    private HomeActivity home;

    @After
    public void forgetPrivateEvents() {
        // Every access to the server state in these tests holds this lock, because the stub server
        // reads and writes the same objects.
        synchronized (server.state()) {
            server.state().privateEvents.clear();
            // Removes only the added market post; the server's own seeded posts stay for the next
            // test.
            server.state().posts.removeIf(post -> post.get("post_id").getAsInt() == MARKET);
        }
    }

    @Test
    public void calendarShowsPublicEventsOnTheirDays() {
        // An event from 9:00 on one day to 18:00 two days later shows on those three days.
        Calendar market = next(Calendar.MARCH, 10);
        // Builds a post with the fields the server's posts carry; da_data and a_data are
        // "yyyy-MM-dd HH:mm:ss" strings, because %tF formats the date as ISO yyyy-MM-dd.
        JsonObject event = new JsonObject();
        event.addProperty("post_id", MARKET);
        event.addProperty("tipologia", "event");
        event.addProperty("categoria", "eventi");
        event.addProperty("titolo_it", "Mercato delle tome");
        event.addProperty("titolo_en", "Cheese market");
        event.addProperty("da_data", String.format(Locale.US, "%tF 09:00:00", market));
        // The same Calendar is moved two days ahead for the end date, so a start on the 10th at
        // 09:00 ends on the 12th at 18:00.
        market.add(Calendar.DAY_OF_MONTH, 2);
        event.addProperty("a_data", String.format(Locale.US, "%tF 18:00:00", market));
        // Added before the calendar opens, so the calendar's first load from the server already
        // includes it.
        synchronized (server.state()) {
            server.state().posts.add(event);
        }
        openCalendar("marco@fennera.test", "marco2026");

        // The Christmas and truffle-fair entries are not added here; they must come from the stub
        // server's own data.
        Calendar christmas = next(Calendar.DECEMBER, 25);
        assertTrue(texts(dayRow(christmas)).contains("Christmas Day"));
        Calendar fair = next(Calendar.OCTOBER, 24);
        // i runs from 0 to 3: the 24th, 25th and 26th must list the fair and the 27th must not, so
        // the fair spans exactly three days.
        for (int i = 0; i < 4; i++) {
            assertEquals("day " + fair.get(Calendar.DAY_OF_MONTH), i < 3, texts(dayRow(fair)).contains("Truffle fair"));
            fair.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Reset because market was moved to the end date at the top of the test.
        market = next(Calendar.MARCH, 10);
        for (int i = 0; i < 4; i++) {
            assertEquals("day " + market.get(Calendar.DAY_OF_MONTH), i < 3, texts(dayRow(market)).contains("Cheese market"));
            market.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Holidays ("feste") are highlighted as weekends are; other weekdays are not.
        for (int day = 1; day <= 8; day++) {
            Calendar date = next(Calendar.JANUARY, day);
            int weekday = date.get(Calendar.DAY_OF_WEEK);
            boolean holiday = day == 1 || day == 6;
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                // Compares the row background's colour with the calendar node's highlight colour.
                assertEquals("day " + day, holiday, background(dayRow(date)) == HIGHLIGHT);
            }
        }
    }

    @Test
    public void subscriberWithoutCalendarPermissionSeesNoPermissionView() {
        HomeActivity home = startApp();
        logIn("anna@fennera.test", "anna2026");
        clickMenu(home, "Calendar");
        // Only idle() follows, not showCalendar's wait for the phone-calendar permission request,
        // which this test does not rely on.
        calendar = openNext(CalendarActivity.class);
        idle();

        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_fragment_no_permission_view).getVisibility());
        assertEquals(View.GONE, calendar.findViewById(R.id.calendar_fragment_list).getVisibility());
    }

    @Test
    public void privateEventIsCreatedEditedAndDeleted() {
        openCalendar("marco@fennera.test", "marco2026");
        final Calendar day = dayNextMonth();
        View detail = openDay(day);

        // With remind set to true, the save also schedules an alarm and stores a reminder, which
        // the later asserts check.
        fillAndSave(detail, "Dentist", true);
        final JsonObject stored = onlyPrivateEventOf(MARCO);
        assertEquals("Dentist", stored.get("title").getAsString());
        // The stored date is the day at midnight, so the 20th of next month becomes
        // "<year>-<month>-20 00:00:00".
        assertEquals(String.format("%tF 00:00:00", day), stored.get("date").getAsString());
        assertTrue(texts(privateEvents()).contains("Dentist"));
        calendar.onBackPressed();
        // The fragment swap after Back is waited for, because it may land on a later loop turn.
        waitUntil("the calendar back", () -> currentFragment() instanceof CalendarFragment);
        // The new event must appear in the calendar list without reopening the activity.
        assertTrue(texts(dayRow(day)).contains("Dentist"));

        dayRow(day).performClick();
        idle();
        // The first private-event row opens its edit form, so the next fillAndSave skips the add
        // button.
        privateEvents().getChildAt(0).performClick();
        idle();
        fillAndSave(currentFragment().getView(), "Dentist at 10:30", true);
        // stored is the object held in the server's map, so this wait sees the server's edit
        // through it.
        waitUntil("the title changed on the server", () -> {
            synchronized (server.state()) {
                return stored.get("title").getAsString().equals("Dentist at 10:30");
            }
        });
        assertTrue(texts(privateEvents()).contains("Dentist at 10:30"));
        // What a reboot would restore: the edited reminder only.
        assertEquals(1, storedReminders().size());
        // Stored reminders are "millis||text||id" strings, as
        // bootRestoresStoredFutureAlarmsAndDropsOldOnes builds them, hence the leading "||".
        assertTrue(storedReminders().iterator().next().contains("||Reminder: Dentist at 10:30 on "));

        // Back to Home and into the calendar again: the event comes back from the server.
        calendar.finish();
        // A fresh calendar activity reads the event back from the server rather than from the
        // earlier screen.
        showCalendar();
        openDay(day);
        privateEvents().getChildAt(0).performClick();
        idle();
        currentFragment().getView().findViewById(R.id.calendar_private_event_detail_delete).performClick();
        // Both conditions are needed: the server has dropped the event, and the app has returned
        // to the day detail.
        waitUntil("the event deleted", () -> {
            synchronized (server.state()) {
                return server.state().privateEvents.isEmpty() && currentFragment() instanceof CalendarDayDetailFragment;
            }
        });
        // With no events left, the container shows only the no_task_planned placeholder text.
        assertEquals(Arrays.asList(app().getString(R.string.no_task_planned)), texts(privateEvents()));
        // Deleting cancels the alarm and drops the stored reminder, so the boot broadcast below
        // has nothing to reschedule.
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(storedReminders().isEmpty());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void blankTitleIsRefusedBeforeSending() {
        openCalendar("marco@fennera.test", "marco2026");
        View detail = openDay(dayNextMonth());
        detail.findViewById(R.id.calendar_day_detail_fab).performClick();
        idle();

        View form = currentFragment().getView();
        ((EditText) form.findViewById(R.id.calendar_private_event_detail_title)).setText("   ");
        form.findViewById(R.id.calendar_private_event_detail_done).performClick();
        idle();

        // The refusal is a dialog naming the required fields; the form stays open and nothing
        // reaches the server.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app().getString(R.string.fill_required_fields)));
        assertTrue(currentFragment() instanceof CalendarPrivateEventDetailFragment);
        synchronized (server.state()) {
            assertTrue(server.state().privateEvents.isEmpty());
        }
    }

    @Test
    public void calendarListsOnlyTheSubscribersOwnPrivateEvents() {
        Calendar day = dayNextMonth();
        synchronized (server.state()) {
            // Events of both subscribers are seeded on the same day, straight into the server's
            // map before the calendar loads.
            server.state().privateEvents.put(1, privateEvent(1, "Inventory", day, MARCO));
            server.state().privateEvents.put(2, privateEvent(2, "Anna's birthday", day, ANNA));
        }

        openCalendar("marco@fennera.test", "marco2026");

        List<String> shown = texts(dayRow(day));
        assertTrue(shown.contains("Inventory"));
        assertFalse(shown.contains("Anna's birthday"));
    }

    @Test
    public void reminderSchedulesAnAlarmWhoseReceiverPostsTheNotification() {
        openCalendar("marco@fennera.test", "marco2026");
        Calendar day = dayNextMonth();
        fillAndSave(openDay(day), "Dentist", true);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The only alarm scheduled must be the reminder of the event just saved.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // A clone, because day is used unchanged in the notification text below.
        Calendar noonBefore = (Calendar) day.clone();
        noonBefore.add(Calendar.DAY_OF_MONTH, -1);
        // day is at midnight, so only the hour moves: the 20th at 00:00 gives the 19th at
        // 12:00:00.000.
        noonBefore.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals(noonBefore.getTimeInMillis(), alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        idle();

        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        // %1$td/%1$tm/%1$ty is the event day as two-digit day, month and year joined by slashes.
        assertEquals(String.format("Reminder: Dentist on %1$td/%1$tm/%1$ty", day),
                String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void bootRestoresStoredFutureAlarmsAndDropsOldOnes() {
        // What an earlier run left: the stored alarms and the boot receiver that setAlarm enabled.
        long future = System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY;
        long old = System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY;
        // Stored entries are "trigger millis||notification text||id".
        String kept = future + "||Reminder: Dentist||7";
        // commit() writes synchronously, so the receiver reads the set once the broadcast is
        // handled.
        app().getSharedPreferences("calendar_private_events_alarms", Context.MODE_PRIVATE).edit()
                .putStringSet("calendar_private_events_alarms", new HashSet<>(Arrays.asList(kept, old + "||Reminder: Past||8")))
                .commit();
        // Android delivers no broadcast to a disabled receiver, so without this the boot intent
        // would reach no code.
        app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled =
                shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Only the future entry is rescheduled, at its stored time; the past one is dropped from
        // the stored set too.
        assertEquals(1, scheduled.size());
        assertEquals(future, scheduled.get(0).triggerAtTime);
        assertEquals(new HashSet<>(Arrays.asList(kept)), storedReminders());
    }

    /** The reminders stored for the boot receiver. */
    private static Set<String> storedReminders() {
        // When nothing is stored, the result is an empty set, not null.
        return app().getSharedPreferences("calendar_private_events_alarms", Context.MODE_PRIVATE)
                .getStringSet("calendar_private_events_alarms", new HashSet<String>());
    }

    /** Starts the app, logs in, opens the calendar from Home's menu and waits for its three sources. */
    private void openCalendar(String email, String password) {
        // Kept in the home field so showCalendar can be called again later without restarting the
        // app.
        home = startApp();
        logIn(email, password);
        showCalendar();
    }

    private void showCalendar() {
        clickMenu(home, "Calendar");
        // The last requested permission is null until the activity asks for one, hence the check
        // before reading requestedPermissions[0].
        calendar = openNext(CalendarActivity.class);
        // The phone calendar is read last, after the public and the private events.
        waitUntil("the calendar's events", () -> Manifest.permission.READ_CALENDAR.equals(
                shadowOf(calendar).getLastRequestedPermission() == null ? null
                        : shadowOf(calendar).getLastRequestedPermission().requestedPermissions[0]));
    }

    /** The 20th of next month, a day the calendar shows whatever today is. */
    private static Calendar dayNextMonth() {
        // The time is cleared first so that alarm times and date strings match exactly; every
        // month has a 20th, so no day overflows.
        Calendar day = midnight(Calendar.getInstance());
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 20);
        return day;
    }

    /** That day of the year in the calendar's months, which start with the current month. */
    private static Calendar next(int month, int dayOfMonth) {
        // The day is set to the 1st before the month changes, so that a lenient Calendar on the
        // 31st cannot roll April over into May.
        Calendar day = midnight(Calendar.getInstance());
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Months before the current one belong to next year; for example, in November next(MARCH,
        // 10) gives March of next year, while the current month stays in this year.
        if (day.get(Calendar.MONTH) > month) {
            day.add(Calendar.YEAR, 1);
        }
        day.set(Calendar.MONTH, month);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return day;
    }

    private static Calendar midnight(Calendar c) {
        // Changes the given Calendar in place and returns that same instance.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The calendar's row of that day: the list holds each month's header (tagged "sticky") and its days. */
    private View dayRow(Calendar day) {
        Calendar first = Calendar.getInstance();
        // Months from now to the day; for example, now in November and day in March of next year
        // gives 12 + 2 - 10 = 4.
        int month = (day.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - first.get(Calendar.MONTH);
        ViewGroup list = (ViewGroup) calendar.findViewById(R.id.calendar_fragment_list);
        // Starts at -1 so that the first "sticky" header, the current month, counts as 0.
        int headers = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("sticky".equals(list.getChildAt(i).getTag()) && ++headers == month) {
                // Each header is followed by its days in order, so day d sits d children after it;
                // the next line checks that the row starts with that day number.
                View row = list.getChildAt(i + day.get(Calendar.DAY_OF_MONTH));
                assertTrue(texts(row).get(0).startsWith(day.get(Calendar.DAY_OF_MONTH) + " "));
                return row;
            }
        }
        // Reached when the list holds fewer months than the index needs.
        throw new AssertionError("no month " + month + " in the calendar");
    }

    private static int background(View row) {
        // Assumes the row's root has a plain colour background.
        return ((ColorDrawable) row.findViewById(R.id.calendar_list_item_root).getBackground()).getColor();
    }

    /** Taps the day's row and answers the day detail's view. */
    private View openDay(Calendar day) {
        dayRow(day).performClick();
        idle();
        assertTrue(currentFragment() instanceof CalendarDayDetailFragment);
        return currentFragment().getView();
    }

    /** In the day detail (or the open form): fills the form and taps Done, then waits for the day detail. */
    private void fillAndSave(View screen, String title, boolean remind) {
        // From the day detail, the add button opens an empty form first; from an open edit form,
        // the given view is used as it is.
        if (currentFragment() instanceof CalendarDayDetailFragment) {
            screen.findViewById(R.id.calendar_day_detail_fab).performClick();
            idle();
            screen = currentFragment().getView();
        }
        ((EditText) screen.findViewById(R.id.calendar_private_event_detail_title)).setText(title);
        CheckBox reminder = (CheckBox) screen.findViewById(R.id.calendar_private_event_detail_checkbox);
        // The container is clicked only when the box differs from the wanted state, since each
        // click toggles it.
        if (reminder.isChecked() != remind) {
            screen.findViewById(R.id.calendar_private_event_detail_checkbox_container).performClick();
        }
        screen.findViewById(R.id.calendar_private_event_detail_done).performClick();
        waitUntil("the day detail back", () -> currentFragment() instanceof CalendarDayDetailFragment);
    }

    private ViewGroup privateEvents() {
        // Valid only while the day detail is the current fragment.
        return (ViewGroup) currentFragment().getView().findViewById(R.id.calendar_day_detail_private_events_container);
    }

    private Fragment currentFragment() {
        return calendar.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Asserts exactly one stored event, owned by that subscriber, and returns the live object from
     * the server's map.
     */
    private static JsonObject onlyPrivateEventOf(int subscriberId) {
        synchronized (server.state()) {
            assertEquals(1, server.state().privateEvents.size());
            JsonObject event = server.state().privateEvents.values().iterator().next();
            assertEquals(subscriberId, event.get("id_subscriber").getAsInt());
            return event;
        }
    }

    /**
     * Same fields and midnight date format as the server stores for private events created through
     * the app.
     */
    private static JsonObject privateEvent(int id, String title, Calendar day, int subscriberId) {
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("title", title);
        event.addProperty("description", "");
        event.addProperty("date", String.format("%tF 00:00:00", day));
        event.addProperty("id_subscriber", subscriberId);
        return event;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks and posted callbacks take effect
        // before the next assert.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
