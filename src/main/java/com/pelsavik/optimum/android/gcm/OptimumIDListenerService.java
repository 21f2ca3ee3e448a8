package com.pelsavik.optimum.android.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.pelsavik.optimum.android.communication.OptimumProxy;

public class OptimumIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is also called
     * when the InstanceID token is initially generated, so this is where
     * you retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Runs when the Instance ID token changes, including its first generation. It starts
        // fetching a fresh GCM token through the proxy.
        super.onTokenRefresh();

        // Fetch updated Instance ID token
        OptimumProxy.getInstance().startObtainGCMToken(this);
    }

}
