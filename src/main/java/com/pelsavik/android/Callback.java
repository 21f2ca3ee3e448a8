/*
 * Single-method callback receiving one value of type T.
 */
package com.pelsavik.android;

public interface Callback<T> {

    void call(T t);

}
