// Stand-in for the Facebook SDK's FacebookSdk, because Facebook's sign-in and share service (whose
// SDK calls Facebook's servers) is not rebuilt here. Initialising only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
