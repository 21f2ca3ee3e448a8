package com.pelsavik.android;

import java.nio.ByteOrder;

public class FloatUtils {

    private static final int MASK = 0x000000FF;      // mask to truncate the number to 8 bits
    /**
     * The first byte visited fills the low 8 bits: index 0 for LITTLE_ENDIAN, otherwise the last
     * index.
     */
    public static float byteArrayToFloat(byte[] bytes, ByteOrder byteOrder) {
        int result = 0;
        for (int i=3, j=byteOrder == ByteOrder.LITTLE_ENDIAN ? 0 : bytes.length-1; i>=0; i--) {
            result |= (bytes[j] & MASK) << ((3-i)*8);
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) j++; else j--;
        }
        return Float.intBitsToFloat(result);
    }

}
