/*
 * On a token refresh, this fetches the current Firebase instance token and passes it, with this
 * service as context, to OptimumProxy's applyFirebaseToken.
 */
package com.pelsavik.optimum.android.firebase;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelsavik.optimum.android.communication.OptimumProxy;

public class OptimumIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        OptimumProxy.getInstance().applyFirebaseToken(this, token);
    }
}
