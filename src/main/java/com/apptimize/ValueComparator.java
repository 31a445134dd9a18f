package com.apptimize;

/** Compares an expected attribute value with an actual one; numbers compare by value. */
final class ValueComparator {
    private ValueComparator() {
    }

    static boolean matches(Object expected, Object actual) {
        if (expected == null || actual == null) {
            return expected == actual;
        }
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
        }
        return expected.equals(actual) || expected.toString().equals(actual.toString());
    }
}
