/*
 * Static helpers that copy bytes between arrays; both append methods return new arrays and leave
 * their inputs unchanged.
 */
package com.pelsavik.android;

public class ByteUtils {
    public static byte[] cloneArray(byte[] arr) {
        byte[] copy = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            copy[i] = arr[i];
        }
        return copy;
    }

    /**
     * Overwrites data in place from offset on; data needs at least offset + bytes.length elements
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void replace(byte[] data, byte[] bytes, int offset) {
        for (int i = 0; i < bytes.length; i++) {
            data[i + offset] = bytes[i];
        }
    }

    public static byte[] appendByte(byte b, byte[] to) {
        byte[] retVal = new byte[to.length + 1];
        // lastIdx ends equal to to.length, so b lands in the new final slot.
        int lastIdx = 0;
        for (int i = 0; i < to.length; i++) {
            retVal[i] = to[i];
            lastIdx++;
        }
        retVal[lastIdx] = b;
        return retVal;
    }

    public static byte[] appendBytes(byte[] to, byte[] from) {
        byte[] retVal = new byte[to.length + from.length];
        for (int i = 0; i < to.length; i++) {
            retVal[i] = to[i];
        }
        for (int i = 0; i < from.length; i++) {
            retVal[to.length + i] = from[i];
        }
        return retVal;
    }
}
