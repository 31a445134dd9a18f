/*
 * Variant tracking for an Integer value; every argument passes unchanged to VariantTracking.
 */
package com.apptimize;

class IntegerValueTracking extends VariantTracking {
    IntegerValueTracking(String key, Integer value, boolean overridden, TrackingPredicate predicate, TrackingPolicy policy) {
        super(key, value, overridden, predicate, policy);
    }
}
