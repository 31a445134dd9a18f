/*
 * VariantTracking for a string value; it adds nothing beyond the base constructor.
 */
package com.apptimize;

class StringValueTracking extends VariantTracking {
    StringValueTracking(String key, String value, boolean overridden, TrackingPredicate predicate, TrackingPolicy policy) {
        super(key, value, overridden, predicate, policy);
    }
}
