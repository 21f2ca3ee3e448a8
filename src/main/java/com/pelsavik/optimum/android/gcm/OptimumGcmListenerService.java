/*
 * Turns each incoming cloud push message into a system notification. onMessageReceived reads the
 * text, an optional content path and an optional numeric id from the bundle. sendNotification then
 * builds a tap action that opens either the splash screen or the post at that path. It posts the
 * notification under the chosen id, which also serves as the PendingIntent request code.
 */
package com.pelsavik.optimum.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.SplashActivity;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.helper.menu.MenuType;

public class OptimumGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        String message = data.getString("alert");
        // getString with a default returns "" when the key is absent or mapped to null, so postUrl
        // is never null in sendNotification.
        String postUrl = data.getString("pushpath", "");

        // NumberUtils.toInt yields 0 for a missing or non-numeric value, e.g. "7" gives 7 but
        // "abc" gives 0, which falls through to an app-wide unique id below.
        int notifyId = org.apache.commons.lang3.math.NumberUtils.toInt(data.getString("notify_id"));

        if (notifyId <= 0) {
            notifyId = OptimumApplication.getInstance().getUniqueId();
        }

        sendNotification(message, postUrl, notifyId);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(String message, String postUrl, int notifyId) {

        Intent intent;
        if (postUrl.isEmpty()) {
            intent = new Intent(this, SplashActivity.class);
        } else {
            intent = new PostContentIntent(this, MenuType.DETAIL_GALLERY, postUrl, null);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notifyId as the request code keeps the PendingIntents of different notifications
        // apart; FLAG_ONE_SHOT lets this one fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getIdentifier returns 0 when the named package has no drawable of that name, hence the
        // launcher icon fallback.
        int notificationId = getResources().getIdentifier("ic_notification", "drawable", getResources().getString(R.string.app_package_name));
        if (notificationId <= 0) {
            notificationId = R.drawable.ic_launcher;
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(notificationId)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(notifyId, notificationBuilder.build());

        Log.println(Log.ASSERT, getClass().getSimpleName(), "GCM Notification");
    }

}
