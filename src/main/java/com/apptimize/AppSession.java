/*
 * Extends the shared config with a server clock and sends SDK event reports to the analytics
 * reporter. Every role accessor except getManager returns this same object, so callers asking for
 * a timer, environment or reporter all share one instance. The manager back-link is set by setup
 * after construction.
 */
package com.apptimize;

/** The SDK environment as the session sees it: the config plus the session timer and SDK event reporting. */
class AppSession extends ApptimizeConfig implements SdkContext {
    static final String TAG = AppSession.class.getSimpleName();
    /**
     * Null until setup assigns it.
     */
    ApptimizeManager manager;

    private final ServerClock timer = new ServerClock();

    AppSession getTimer() {
        return this;
    }

    long now() {
        return timer.getElapsedMillis();
    }

    long elapsedSince(long start) {
        return timer.elapsedSince(start);
    }

    AppSession getEnvironment() {
        return this;
    }

    // Computes the clock's wall/elapsed offset ahead of time-stamped work
    void prepare() {
        timer.getBaseOffset();
    }

    AppSession getEventReporter() {
        return this;
    }

    AppSession getErrorReporter() {
        return this;
    }

    AppSession getEventTracker() {
        return this;
    }

    AppSession getEventLog() {
        return this;
    }

    void report(EventType type) {
        record(type, null);
    }

    void report(EventType type, Throwable error) {
        // The event type is sent as its string form; an error adds both its message and the
        // throwable itself.
        AnalyticsReporter.report(TAG, String.valueOf(type), error == null ? null : error.getMessage(), error);
    }

    void record(EventType type, Object properties) {
        // Properties are sent as their string form in the message slot, with no throwable.
        AnalyticsReporter.report(TAG, String.valueOf(type), properties == null ? null : String.valueOf(properties), null);
    }

    void recordWithoutProperties(EventType type) {
        record(type, null);
    }

    ApptimizeManager getManager() {
        return manager;
    }

    @Override
    public void reportError(EventType type, Exception e) {
        report(type, e);
    }

    @Override
    public void dispatch(EventType type, TaggedRunnable task) {
        // Records the event type and then runs the task synchronously on the calling thread,
        // without queuing it.
        recordWithoutProperties(type);
        task.run();
    }
}
