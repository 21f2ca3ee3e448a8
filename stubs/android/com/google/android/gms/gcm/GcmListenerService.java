// Stand-in for Google Play services' GcmListenerService, because Google's push service (GCM) is not
// served here. A plain Service: every start intent is taken as one received message, its "from"
// extra as the sender and its other extras as the data; onMessageReceived runs on the main thread,
// then the start is finished.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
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
    public void onMessageReceived(String from, Bundle data) {
    }
}
