/*
 * Immutable bundle of one parameter's tracking data, filled in through the constructor. All fields
 * except the trackings list are read directly as package fields.
 */
package com.apptimize;

import java.util.List;

/** The trackings of one parameter under its track key and unique name. */
class TrackingRecord {
    final TrackingPredicate predicate;
    final TrackingPolicy policy;
    final long trackKey;
    final Object owner;
    final String parameter;
    final Object group;
    final String uniqueName;
    private final List<Tracking> trackings;
    final Object extra;
    final int points;
    final int views;

    TrackingRecord(TrackingPredicate predicate, TrackingPolicy policy, long trackKey, Object owner, String parameter, Object group, String uniqueName, List<Tracking> trackings, Object extra, int points, int views) {
        this.predicate = predicate;
        this.policy = policy;
        this.trackKey = trackKey;
        this.owner = owner;
        this.parameter = parameter;
        this.group = group;
        this.uniqueName = uniqueName;
        // The list is stored as it was passed, so any later change the caller makes to it shows
        // through getTrackings.
        this.trackings = trackings;
        this.extra = extra;
        this.points = points;
        this.views = views;
    }

    List<Tracking> getTrackings() {
        return trackings;
    }
}
