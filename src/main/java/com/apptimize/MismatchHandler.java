package com.apptimize;

/** Reports that a process's content checksum still differs from the one the service relayed. */
class MismatchHandler extends TaggedRunnable {
    final ChecksumMismatchReporter reporter;
    final String processName;

    MismatchHandler(ChecksumMismatchReporter reporter, String processName) {
        this.reporter = reporter;
        this.processName = processName;
    }

    @Override
    public void run() {
        ChecksumTask task = reporter.checksumTask;
        AnalyticsReporter.report(ApptimizeServiceClient.tag, EventType.CHECKSUM_MISMATCH.name(),
                task.name + " " + processName + " " + task.msgChecksum + " " + task.myChecksum, null);
    }
}
