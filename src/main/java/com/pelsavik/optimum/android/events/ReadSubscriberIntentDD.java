package com.pelsavik.optimum.android.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavik.android.LocalBroadcastReceiver;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

/**
 * Send an intent to read the Subscriber.
 */
public class ReadSubscriberIntentDD extends Intent {

    /**
     * The name of the action of this intent.
     */
    static public final String ACTION_NAME = ReadSubscriberIntentDD.class.getName();

    /**
     * The context that creates this intent, usually "this" refers to a fragment/activity/...
     */
    private Context context;

    /**
     * The lambda to call when the Subscriber has been read.
     */
    private OnResultCallback onResult;

    /**
     * Constructor.
     * @param context The context that generates this intent, usually "this".
     */
    protected ReadSubscriberIntentDD(Context context) {

        // context and onResult are plain fields, not extras. They reach receivers only because
        // LocalBroadcastManager hands over this same object in process, so any parcelled delivery
        // would drop them.
        super(ACTION_NAME);

        this.context = context;

    }

    /**
     * Get the context that created this intent.
     * @return See above.
     */
    public Context getContext() {

        return this.context;

    }

    /**
     * Register the lambda that will handle the result of this intent.
     * @param onResult See above.
     */
    public void setOnResult(OnResultCallback onResult) {

        this.onResult = onResult;

    }

    /**
     * Retrieve the lambda that will handle the result of this intent.
     * @return See above.
     */
    public OnResultCallback getOnResult() {

        return this.onResult;

    }

    /**
     * Send the intent via a local broadcast along with a lambda to handle the result.
     * @param context The context that sends the intent, typically "this".
     * @param onResult The lambda to handle the result of this intent.
     * @return The boolean value returned by LocalBroadcastManager sendBroadcast() method.
     */
    static public boolean sendLocalBroadcastWithResult(Context context, OnResultCallback onResult) {

        // The instance is created here, because the constructor is protected and callers go
        // through these helpers.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        ReadSubscriberIntentDD intent = new ReadSubscriberIntentDD(context);

        intent.setOnResult(onResult);

        // Returns false when no registered receiver matched the action.
        return manager.sendBroadcast(intent);

    }

    /**
     * Send the intent via a local broadcast with no lambda to handle the result.
     * @param context The context that sends the intent, typically "this".
     * @return The boolean value returned by LocalBroadcastManager sendBroadcast() method.
     */
    static public boolean sendLocalBroadcast(Context context) {

        // With no callback, receivers get null from getOnResult and must handle that.
        return sendLocalBroadcastWithResult(context, null);

    }

    /**
     * Register a local receiver.
     * @param context The context that defines the local broadcast notification handler, typically "this".
     * @param receiver The receiver to register.
     * @return The local receiver itself.
     */
    static public LocalBroadcastReceiver<ReadSubscriberIntentDD> registerLocalReceiver(Context context, LocalBroadcastReceiver<ReadSubscriberIntentDD> receiver) {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        // The filter matches on ACTION_NAME only.
        manager.registerReceiver(receiver, new IntentFilter(ReadSubscriberIntentDD.ACTION_NAME));

        return receiver;

    }

    /**
     * Unregister a local receiver.
     * @param context The context that defines the local broadcast notification handler, typically "this".
     * @param receiver The reference of the local receiver to unregister.
     */
    static public void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ReadSubscriberIntentDD> receiver) {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        // Pass the same receiver instance that registerLocalReceiver returned; otherwise nothing
        // is removed.
        manager.unregisterReceiver(receiver);

    }

    /**
     * Interface of the lambda that should handle the result of this intent.
     */
    public interface OnResultCallback {

        /**
         * Handle the result of this intent.
         * @param subscriber The subscriber.
         */
        void call(Subscriber subscriber);

    }

}
