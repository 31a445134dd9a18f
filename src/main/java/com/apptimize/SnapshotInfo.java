/*
 * Immutable holder of a date, a details string and an untyped extra value; only the first two have
 * getters.
 */
package com.apptimize;

import java.util.Date;

/** A marker file's time and first token. */
class SnapshotInfo {
    private final Date date;
    private final String details;
    final Object extra;

    SnapshotInfo(Date date, String details, Object extra) {
        this.date = date;
        this.details = details;
        this.extra = extra;
    }

    Date getDate() {
        return date;
    }

    String getDetails() {
        return details;
    }
}
