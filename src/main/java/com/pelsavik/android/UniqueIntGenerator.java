/*
 * Process-wide singleton issuing increasing ints from an atomic counter; the counter starts at 1,
 * so the first id returned is 2.
 */
package com.pelsavik.android;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIntGenerator {
    private static UniqueIntGenerator INSTANCE = new UniqueIntGenerator();
    private AtomicInteger seq;

    private UniqueIntGenerator() {
        seq = new AtomicInteger(1);
    }

    public synchronized int getUniqueId(){
        return seq.incrementAndGet();
    }

    public static UniqueIntGenerator getInstance(){
        return INSTANCE;
    }
}
