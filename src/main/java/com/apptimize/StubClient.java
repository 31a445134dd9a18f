/*
 * Placeholder BaseClient: every operation is empty except getPid. Calls made before the real
 * client exists are therefore dropped without error.
 */
package com.apptimize;

/** The link before ApptimizeManager.start: sends nothing. */
class StubClient extends BaseClient {
    StubClient(ApptimizeManager manager) {
    }

    @Override
    int getPid() {
        // Still reports the real id of the current process, from android.os.Process.
        return android.os.Process.myPid();
    }

    @Override
    void bind() {
    }

    @Override
    void reportEvent(String userId, String eventName, long checksum, Object[] attributes) {
    }

    @Override
    void reportMetric(String userId, String metricName, long checksum, Object[] attributes) {
    }

    @Override
    void setListener(ClientListener listener) {
    }

    @Override
    void requestSync() {
    }

    @Override
    void requestClear() {
    }

    @Override
    void shutdown() {
    }
}
