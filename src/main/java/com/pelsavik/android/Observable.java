package com.pelsavik.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a subject. Subclasses notify them by iterating listeners; a listener
 * may register or unregister while being notified, since iteration runs over a snapshot.
 */
public class Observable<L> implements IObservable<L> {

    protected final List<L> listeners = new CopyOnWriteArrayList<L>();

    /**
     * Adding a listener that is already present does nothing, so each listener is notified once.
     */
    @Override
    public void registerListener(L listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    @Override
    public void unregisterListener(L listener) {
        listeners.remove(listener);
    }
}
