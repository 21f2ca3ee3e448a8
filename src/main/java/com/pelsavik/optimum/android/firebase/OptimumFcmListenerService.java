/*
 * Receives Firebase data messages and turns each one into a status-bar notification.
 * onMessageReceived reads the alert text, an optional push path and a numeric id from the data
 * map. sendNotification then builds a tap target that opens either the splash screen or a
 * detail-gallery post for that push path. The id is both the PendingIntent request code and the
 * notification id, so a message that reuses an id replaces the earlier notification.
 */
package com.pelsavik.optimum.android.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.SplashActivity;
import com.pelsavik.optimum.android.events.PostContentIntent;
import com.pelsavik.optimum.android.helper.menu.MenuType;

import java.util.Map;

public class OptimumFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();

        Integer notify_id = null;
        String alert = data.get("alert");
        String pushpath = data.get("pushpath");
        // A missing push path becomes empty, which later selects the splash screen instead of a
        // post.
        pushpath = (pushpath == null) ? "" : pushpath;
        try {
            // A missing or non-numeric notify_id makes parseInt throw, and the catch leaves
            // notify_id null.
            notify_id = Integer.parseInt(data.get("notify_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        notify_id = (notify_id == null) ? 0 : notify_id;
        // Null, zero and negative ids fall back to getUniqueId(). For example, "17" keeps 17,
        // while "abc" or "-3" takes a generated id.
        notify_id = (notify_id > 0) ? notify_id : OptimumApplication.getInstance().getUniqueId();
        sendNotification(alert, pushpath, notify_id);
    }


    /**
     * Create and show a notification for the received message.
     *
     * @param message message text to show.
     */
    private void sendNotification(String message, String pushpath, int id) {
        Intent intent;
        // pushpath cannot be null here because onMessageReceived replaces null with an empty
        // string.
        if (pushpath.isEmpty())
            intent = new Intent(this, SplashActivity.class);
        else
            intent = new PostContentIntent(this, MenuType.DETAIL_GALLERY, pushpath, null);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the notification id as the request code keeps PendingIntents from different
        // notifications distinct. FLAG_ONE_SHOT lets each of them fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            id, /* notify_id is the Request code */
            intent,
            PendingIntent.FLAG_ONE_SHOT
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Looks up a drawable named ic_notification in the package given by the app_package_name
        // string. getIdentifier returns 0 when there is none, which switches to the launcher icon.
        int ic_notification = getResources().getIdentifier("ic_notification", "drawable", getResources().getString(R.string.app_package_name));
        if (ic_notification <= 0) {
            ic_notification = R.drawable.ic_launcher;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notificationBuilder.build());
        Log.println(Log.ASSERT, getClass().getSimpleName(), "Firebase Notification");
    }
}
