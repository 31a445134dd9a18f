/*
 * Compares two Numbers by value whatever their boxed type. Integer 3 equals Long 3 exactly, and
 * Integer 3 equals Double 3.0 through doubles. Double.compare treats NaN as equal to NaN and 0.0
 * as unequal to -0.0.
 */
package com.apptimize;

final class NumberUtils {
    private NumberUtils() {
    }

    // Whole numbers compare exactly, others by double value
    static boolean equal(Number a, Number b) {
        if (isWhole(a) && isWhole(b)) {
            return a.longValue() == b.longValue();
        }
        return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
