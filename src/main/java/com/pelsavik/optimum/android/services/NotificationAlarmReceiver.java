/*
 * Posts a notification when a scheduled alarm broadcast arrives. The title is the app name and the
 * text is the "message" extra, or the app name again when that extra is missing or empty. Tapping
 * the notification opens SplashActivity.
 */
package com.pelsavik.optimum.android.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.SplashActivity;

/**
 * Shows a notification when a scheduled alarm fires
 */
public class NotificationAlarmReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String message = intent.getStringExtra("message");
        if(message==null||message.isEmpty()){
            message = context.getResources().getString(R.string.app_name);
        }

        Intent i = new Intent(context, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A unique request code keeps each alarm's PendingIntent separate, and FLAG_ONE_SHOT lets
        // it be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, OptimumApplication.getInstance().getUniqueId(), i, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // getIdentifier returns 0 when the package named by the string resource has no drawable
        // called ic_notification, and then the launcher icon is used.
        int notificationIcon = context.getResources().getIdentifier("ic_notification", "drawable", context.getResources().getString(R.string.app_package_name));
        if(notificationIcon<=0){
            notificationIcon = R.drawable.ic_launcher;
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(notificationIcon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fresh id for each notification means every alarm adds a new notification instead of
        // replacing the last one.
        notificationManager.notify(OptimumApplication.getInstance().getUniqueId(), notificationBuilder.build());
    }
}
