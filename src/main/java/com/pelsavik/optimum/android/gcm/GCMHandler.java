package com.pelsavik.optimum.android.gcm;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Obtains the push token of this installation. The lookup may block, so it runs on a background
 * thread; the callback always runs on the main thread, with the token or "" when there is none.
 */
public class GCMHandler {

    public interface ObtainTokenCallback {
        void call(String token);
    }

    public void obtainToken(final ContextWrapper context, final ObtainTokenCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = FirebaseInstanceId.getInstance().getToken();
                } catch (Exception e) {
                    Log.e(GCMHandler.class.getSimpleName(), "Unable to obtain the push token", e);
                }
                final String result = token == null ? "" : token;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.call(result);
                        }
                    }
                });
            }
        }, "GCMHandler").start();
    }
}
