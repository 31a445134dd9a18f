/*
 * Debug tracing: the static track and record write to the current tracer, if any, and trace also
 * logs verbosely. Each line gets a millisecond timestamp prefix. Writes to one stream are
 * serialized by locking that stream. A write made while flushing is false posts a flush task to
 * the task thread. begin and end pair up on one thread to time a task.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

/** Debug tracer: while one is installed as current, trace lines go to its primary stream and timing records to its secondary one. */
class SessionTracker {
    static final String TAG = SessionTracker.class.getSimpleName();
    static final int slotCount = 8;
    static volatile SessionTracker current;
    /** The current tracer's primary stream; null while tracing is off. */
    static volatile Writer sink;

    final Writer primaryStream;
    final Writer secondaryStream;
    volatile boolean flushing;
    private final ThreadLocal<Long> started = new ThreadLocal<>();

    SessionTracker(Writer primaryStream, Writer secondaryStream) {
        this.primaryStream = primaryStream;
        this.secondaryStream = secondaryStream;
    }

    static void track(String message) {
        SessionTracker tracker = current;
        if (tracker != null) {
            tracker.write(tracker.primaryStream, message);
        }
    }

    static void record(String message) {
        SessionTracker tracker = current;
        if (tracker != null) {
            tracker.write(tracker.secondaryStream, message);
        }
    }

    static void trace(String message) {
        Logger.verbose(TAG, message);
        track(message);
    }

    void begin(Runnable task) {
        started.set(System.currentTimeMillis());
        write(primaryStream, "begin " + task.getClass().getSimpleName());
    }

    void end() {
        Long start = started.get();
        // Removing the start time means an end without a matching begin on this thread logs "end "
        // with no duration.
        started.remove();
        write(primaryStream, "end " + (start == null ? "" : (System.currentTimeMillis() - start) + " ms"));
    }

    private void write(Writer stream, String line) {
        if (stream == null) {
            return;
        }
        synchronized (stream) {
            try {
                stream.write(System.currentTimeMillis() + " " + line + "\n");
            } catch (IOException e) {
                Logger.warn(TAG, "trace write failed", e);
            }
        }
        if (!flushing) {
            // flushing is set before posting, so later writes don't post another flush while it
            // stays true.
            flushing = true;
            TaskThread.post(new FlushStreamsTask(this));
        }
    }
}
