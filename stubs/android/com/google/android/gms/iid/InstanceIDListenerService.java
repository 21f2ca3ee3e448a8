// Stand-in for Google Play services' InstanceIDListenerService, because Google's instance ID
// service is not served here. A plain Service: every start intent is taken as a token refresh and
// calls onTokenRefresh on the main thread, then the start is finished.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onTokenRefresh();
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the instance ID token may have changed; does nothing unless overridden.
     */
    public void onTokenRefresh() {
    }
}
