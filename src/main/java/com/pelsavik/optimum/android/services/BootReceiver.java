/*
 * After the device finishes booting, reschedules the notification alarms the app keeps in two
 * SharedPreferences string sets, one for local alarms and one for calendar event alarms. Each
 * entry is a set of fields joined by "||". The first field is the trigger time in epoch
 * milliseconds and the second is the message, and calendar entries add a third field used as the
 * PendingIntent request code. Each alarm fires NotificationAlarmReceiver with the message as an
 * extra, and entries judged expired are removed from the stored set.
 */
package com.pelsavik.optimum.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * After restarting phone locally stored alarms gets restarted
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            Log.w(this.getClass().getSimpleName(), "BOOT COMPLETED!!!");
            restoreAlarms(context);
            restoreCalendarAlarms(context);
        }
    }

    /**
     * Restores local notification alarms
     */
    private void restoreAlarms(Context context) {
        SharedPreferences alarmsPreferences = context.getSharedPreferences("optimum_alarms", Context.MODE_PRIVATE);
        Set<String> alarmsToRemove = new HashSet<>();
        // Copied because the set returned by getStringSet must not be modified.
        Set<String> optimumAlarms = new HashSet<>(alarmsPreferences.getStringSet("optimum_alarms", new HashSet<String>()));
        for (String alarm : optimumAlarms) {
            // Pattern.quote is needed because split takes a regex, where a bare | means
            // alternation; quoted, "12345||Hello" splits into "12345" and "Hello".
            String[] alarmParts = alarm.split(Pattern.quote("||"));
            // Entries with fewer than two fields are skipped without a log and stay stored.
            if(alarmParts.length >= 2) {
                // A non-numeric first field throws NumberFormatException, which is not caught
                // here.
                Long timeInMillis = Long.valueOf(alarmParts[0]);
                Date date = new Date();
                // Local alarms whose time has passed are dropped without firing.
                if(timeInMillis < date.getTime()){
                    alarmsToRemove.add(alarm);
                }else {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
                    alarmIntent.putExtra("message", alarmParts[1]);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                    // From KitKat on, set may be deferred and batched, so setExact keeps the
                    // stored time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                    }
                }
            }
        }
        // Removal waits until after the loop, because removing while iterating the set would throw
        // ConcurrentModificationException.
        for (String alarmToRemove : alarmsToRemove) {
            optimumAlarms.remove(alarmToRemove);
        }
        // commit writes synchronously before onReceive returns.
        alarmsPreferences.edit().putStringSet("optimum_alarms", optimumAlarms).commit();
    }

    /**
     * Restores remote notification alarms
     */
    private void restoreCalendarAlarms(Context context) {
        SharedPreferences alarmsPreferences = context.getApplicationContext().getSharedPreferences("calendar_private_events_alarms", Context.MODE_PRIVATE);
        Set<String> alarmsToRemove = new HashSet<>();
        Set<String> calendarPrivateEventsAlarms = new HashSet<>(alarmsPreferences.getStringSet("calendar_private_events_alarms", new HashSet<String>()));
        for (String alarm : calendarPrivateEventsAlarms) {
            String[] alarmParts = alarm.split(Pattern.quote("||"));
            // Malformed calendar entries are logged and left in the stored set.
            if(alarmParts.length < 3) {
                Log.println(Log.ASSERT, this.getClass().getSimpleName(), "restoreCalendarAlarms ERROR: alarmParts < 3");
            }else{
                Long timeInMillis = Long.valueOf(alarmParts[0]);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                Log.println(Log.ASSERT, this.getClass().getSimpleName(), "restoreCalendarAlarms: timeInMillis + 86400000 < cal.getTimeInMillis()");
                Log.println(Log.ASSERT, this.getClass().getSimpleName(), "timeInMillis = " + timeInMillis);
                Log.println(Log.ASSERT, this.getClass().getSimpleName(), "timeInMillis + 86400000 = " + (timeInMillis + AlarmManager.INTERVAL_DAY));
                Log.println(Log.ASSERT, this.getClass().getSimpleName(), "cal.getTimeInMillis() = " + cal.getTimeInMillis());
                // Calendar alarms up to one day old are kept. An alarm at 10:00 yesterday checked
                // at 09:00 today gives 10:00 today, which is not before now, so it is rescheduled,
                // and AlarmManager fires a past time at once. Checked at 10:01 it would be
                // dropped.
                if(timeInMillis + AlarmManager.INTERVAL_DAY < cal.getTimeInMillis()){
                    alarmsToRemove.add(alarm);
                }else {
                    AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(context.getApplicationContext(), NotificationAlarmReceiver.class);
                    alarmIntent.putExtra("message", alarmParts[1]);
                    Log.println(Log.ASSERT, this.getClass().getSimpleName(), "restoreCalendarAlarms message: " + alarmParts[1]);
                    Log.println(Log.ASSERT, this.getClass().getSimpleName(), "restoreCalendarAlarms ID: " + Integer.valueOf(alarmParts[2]));
                    // Using the third field as the request code gives each event its own
                    // PendingIntent, so scheduling one does not replace another.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), Integer.valueOf(alarmParts[2]), alarmIntent, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                    }
                }
            }
        }
        for (String alarmToRemove : alarmsToRemove) {
            calendarPrivateEventsAlarms.remove(alarmToRemove);
        }
        SharedPreferences.Editor prefsEditor = alarmsPreferences.edit();
        prefsEditor.putStringSet("calendar_private_events_alarms", calendarPrivateEventsAlarms);
        prefsEditor.commit();
    }
}
