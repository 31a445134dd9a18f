package com.apptimize;

/** Owner of a snapshot source; NullSnapshotSource is its no-op source. */
class SnapshotController {
}
