/*
 * Variant tracking for a Boolean value; it adds nothing to VariantTracking.
 */
package com.apptimize;

class BasicValueTracking extends VariantTracking {
    BasicValueTracking(String key, Boolean value, boolean overridden, TrackingPredicate predicate, TrackingPolicy policy) {
        super(key, value, overridden, predicate, policy);
    }
}
