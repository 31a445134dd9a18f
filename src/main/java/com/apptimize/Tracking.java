package com.apptimize;

/** One tracked item of a parameter, with its predicate and policy. */
abstract class Tracking {
    final TrackingPredicate predicate;
    final TrackingPolicy policy;

    Tracking(TrackingPredicate predicate, TrackingPolicy policy) {
        this.predicate = predicate;
        this.policy = policy;
    }
}
