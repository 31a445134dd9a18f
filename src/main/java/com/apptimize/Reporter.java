package com.apptimize;

/** Receives the SDK parameters a processed config sets. */
interface Reporter {
    void update(Defaults parameters);
}
