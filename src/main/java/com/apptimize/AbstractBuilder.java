/*
 * Collects the shared settings of a fluent builder: a context fixed at construction, plus a label,
 * start and end times, a duration, a timestamp, a limit and an attribute map. Each setter stores
 * its value and returns self(), so a chain of calls keeps the concrete subclass type. build() then
 * turns the collected values into the result type E.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * T is the concrete builder type that self() returns, and E is the kind of result that build()
 * produces.
 */
public abstract class AbstractBuilder<T extends AbstractBuilder<T, E>, E extends Build2>
        implements Serializable {

    private static final long serialVersionUID = 0L;

    private final BuilderContext context;

    /**
     * Label, start and end times and limit are package-private, so code in this package can read
     * them without getters.
     */
    String label;

    long startTime;
    long endTime;
    private long duration;
    private long timestamp;

    long limit;
    /**
     * Stored as passed, so getAttributes returns the same map reference that setAttributes
     * received.
     */
    private Map<String, Object> attributes;

    public AbstractBuilder(BuilderContext context) {
        this.context = context;
    }

    /**
     * Defines return type of provided methods. Subclasses should override
     * to return themselves.
     */
    protected abstract T self();

    public BuilderContext getContext() {
        return this.context;
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setStartTime(long nanoTime) {
        this.startTime = nanoTime;
        return self();
    }

    public T setEndTime(long nanoTime) {
        this.endTime = nanoTime;
        return self();
    }

    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }


    public T setLimit(long limit) {
        this.limit = limit;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Returns the built result.
     */
    public abstract E build();

    public long getDuration() {
        return duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
