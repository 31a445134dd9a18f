package com.apptimize;

/** Prepares what a config needs before it is applied, then runs next. */
interface RequestHandler {
    void fetchForRequest(SerializedAction action, TaggedRunnable next);

    void deliverFor(SerializedAction action, TaggedRunnable next);
}
