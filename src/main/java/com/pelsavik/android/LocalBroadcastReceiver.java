/*
 * Hands each received intent to onReceiveIntent typed as T; the cast is unchecked, so a wrong
 * intent class fails later, not here.
 */
package com.pelsavik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class LocalBroadcastReceiver<T extends Intent> extends BroadcastReceiver {
    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        onReceiveIntent(context, (T)intent);
    }

    public abstract void onReceiveIntent(Context context, T intent);
}
