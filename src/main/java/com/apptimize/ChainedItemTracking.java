/*
 * Tracking for one ChainedItem, with the predicate and policy handed to Tracking.
 */
package com.apptimize;

class ChainedItemTracking extends Tracking {
    final ChainedItem item;

    ChainedItemTracking(ChainedItem item, TrackingPredicate predicate, TrackingPolicy policy) {
        super(predicate, policy);
        this.item = item;
    }
}
