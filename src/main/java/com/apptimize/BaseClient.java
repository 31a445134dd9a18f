/*
 * The abstract link from a process to the service: binding, event and metric reports with a
 * checksum, sync and clear requests, a status listener, and shutdown.
 */
package com.apptimize;

/** A process's end of the link to the ApptimizeService. */
abstract class BaseClient {
    abstract int getPid();

    abstract void bind();

    abstract void reportEvent(String userId, String eventName, long checksum, Object[] attributes);

    abstract void reportMetric(String userId, String metricName, long checksum, Object[] attributes);

    abstract void setListener(ClientListener listener);

    abstract void requestSync();

    abstract void requestClear();

    abstract void shutdown();
}
