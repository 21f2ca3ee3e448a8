/*
 * Contract for adding and removing listeners of type T.
 */
package com.pelsavik.android;

public interface IObservable<T> {

     public void registerListener(T listener);

     public void unregisterListener(T listener);

}
