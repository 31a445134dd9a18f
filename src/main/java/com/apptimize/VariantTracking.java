package com.apptimize;

/** A tracking of one parameter's value, keyed by the parameter name. */
abstract class VariantTracking extends Tracking {
    private final String key;
    final Object value;
    final boolean overridden;

    VariantTracking(String key, Object value, boolean overridden, TrackingPredicate predicate, TrackingPolicy policy) {
        super(predicate, policy);
        this.key = key;
        this.value = value;
        this.overridden = overridden;
    }

    String getKey() {
        return key;
    }
}
