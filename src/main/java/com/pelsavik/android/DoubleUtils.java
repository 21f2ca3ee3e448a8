package com.pelsavik.android;

/**
 * Compares numbers by scaling both by precision*10 and truncating to int; a null operand never
 * compares equal.
 */
public class DoubleUtils {
    public static boolean areEqualsByPrecision(Double a, Double b, int precision) {
        boolean result = false;
        if (a != null && b != null) {
            // At precision 2 the factor is 20, so 0.01 and 0.04 both become 0 and count as equal;
            // truncation toward zero maps -0.04 to 0 as well.
            int aInt = (int) (a * (precision*10));
            int bInt = (int) (b * (precision*10));
            if (aInt == bInt) {
                result = true;
            }
        }
        return result;
    }

    public static boolean areEqualsByPrecision(Double a, Integer b, int precision) {
        // b is unboxed, so it must not be null.
        return areEqualsByPrecision(a, new Double(b.intValue()), precision);
    }

    public static boolean isZeroByPrecision(Double d, int precision) {
        // The int 0 boxes to Integer, so this call goes through the overload above.
        return areEqualsByPrecision(d, 0, precision);
    }


    public static boolean areEqualsByPrecision(Float a, Float b, int precision) {
        return (a != null && b != null) ?
                areEqualsByPrecision(new Double(a.floatValue()), new Double(b.floatValue()), precision)
                : false;
    }

    public static boolean isZeroByPrecision(Float d, int precision) {
        return areEqualsByPrecision(d, 0f, precision);
    }


}
