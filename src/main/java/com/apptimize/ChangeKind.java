package com.apptimize;

/** Where a new snapshot came from: PRIMARY over the cross-process bridge, SECONDARY from this process. */
enum ChangeKind {
    PRIMARY,
    SECONDARY
}
