/*
 * Tracking for a Double variant value; every argument goes unchanged to VariantTracking.
 */
package com.apptimize;

class DoubleValueTracking extends VariantTracking {
    DoubleValueTracking(String key, Double value, boolean overridden, TrackingPredicate predicate, TrackingPolicy policy) {
        super(key, value, overridden, predicate, policy);
    }
}
