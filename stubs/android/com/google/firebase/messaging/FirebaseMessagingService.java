// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, because Google's push service
// is not served here. A plain Service: every start intent is taken as one received message, built
// from its extras (see RemoteMessage); onMessageReceived runs on the main thread, then the start is
// finished.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each message received; does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage message) {
    }
}
