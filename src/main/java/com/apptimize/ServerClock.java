package com.apptimize;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Clock helpers built on the wall-clock time and the elapsed realtime.
 */
public class ServerClock
{
    private final static AtomicLong cachedOffset = new AtomicLong(0);

    private long wallCounter = 0;
    private long elapsedCounter = 0;

    public long getTimestamp() {
        return getBaseOffset() + getElapsedMillis();
    }

    //Returns the wall-clock time in milliseconds
    public long getWallMillis() {
        if(wallCounter != 0) {
            return wallCounter++;
        } else {
            return System.currentTimeMillis();
        }
    }

    public long getWallSeconds() {
        return getWallMillis()/1000;
    }

    //Returns the elapsed realtime in milliseconds
    public long getElapsedMillis() {
        if(elapsedCounter != 0) {
            return elapsedCounter++;
        } else {
            return SystemClock.elapsedRealtime();
        }
    }

    public long getElapsed() {
        return getElapsedMillis();
    }

    /**
     * Elapsed ms since given time
     */
    public long elapsedSince(long zero) {
        return getElapsedMillis() - zero;
    }

    //Returns the offset between wall-clock and elapsed time, computed once and cached
    public long getBaseOffset() {
        long initialValue = cachedOffset.get();
        if (initialValue == 0) {
            long newOffset = getWallMillis() - getElapsedMillis();
            cachedOffset.compareAndSet(0, newOffset);
            return cachedOffset.get();
        } else {
            return initialValue;
        }
    }

    /**
     * Converts a timestamp to an elapsed time, never later than the
     * current elapsed time.
     */
    public long clampElapsed(long timestamp) {
        return Math.min(
                timestamp - getBaseOffset(),
                getElapsedMillis()
        );
    }

    /**
     * One hour before the base offset.
     */
    public long getMinimumTime() {
        return getBaseOffset() - 3600000;
    }

    /**
     * Returns the base offset plus the difference of the two times when that
     * difference does not exceed the current elapsed time and the second time
     * lies near the base offset; otherwise returns getMinimumTime().
     */
    public long reconcileTime(long mutableTime, long elapsedTimeAtMessage) {
        long baseOffset = getBaseOffset();
        long currentElapsed = getTimestamp() - baseOffset;
        long difference = mutableTime - elapsedTimeAtMessage;
        long tolerance = Math.min(difference, 600000);
        if (difference <= currentElapsed &&
                elapsedTimeAtMessage >= baseOffset - tolerance &&
                elapsedTimeAtMessage <= baseOffset + tolerance) {
            return baseOffset + difference;
        }

        return getMinimumTime();
    }
}
