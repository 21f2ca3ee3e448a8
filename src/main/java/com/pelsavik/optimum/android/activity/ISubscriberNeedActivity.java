package com.pelsavik.optimum.android.activity;

/**
 * Marker interface for activities that need a subscriber.
 */
public interface ISubscriberNeedActivity {

}
