/*
 * Holds a name and two checksums, one from a message and one computed locally, and when run passes
 * itself to a ChecksumMismatchReporter posted on the main thread.
 */
package com.apptimize;

class ChecksumTask extends TaggedRunnable {

    final ApptimizeServiceClient client;
    final long msgChecksum;
    final long myChecksum;
    final String name;

    ChecksumTask(ApptimizeServiceClient client, String name, long msgChecksum, long myChecksum) {
        this.client = client;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        // The reporter gets this task, so it reads the name and both checksums from these fields.
        MainThread.post(ApptimizeServiceClient.tag, new ChecksumMismatchReporter(this));
    }
}
