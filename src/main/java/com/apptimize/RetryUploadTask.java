/*
 * When the configuration status is ready, tries the scheduler's fetch. If no attempt succeeds, it
 * logs a notice and calls handleFailure, then calls finish. When the status is not ready, it
 * returns without fetching or calling finish.
 */
package com.apptimize;

class RetryUploadTask extends TaggedRunnable {

    private static final String retryLogMessage;
    final ApptimizeConfig env;
    final PollScheduler scheduler;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;

        // Each character is XORed with a five-value rotating key.
        while (index < length) {
            int key;
            // Index 5 wraps back to case 0, so key 120.
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 30;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
            index++;
        }

        retryLogMessage = (new String(chars)).intern();
    }

    RetryUploadTask(PollScheduler scheduler, ApptimizeConfig env) {
        this.scheduler = scheduler;
        this.env = env;
    }

    @Override
    public void run() {
        // Captured once; it decides whether the loop stops after the first attempt.
        boolean flag = PollFlags.flag;
        if (!this.env.getStatus().isReady()) {
            return;
        }

        boolean succeeded = false;
        int attempt = 0;

        // Up to two upload attempts before the failure is reported.
        while (attempt < 2) {
            // With flag false, a failed fetch followed by a successful one leaves attempt at 1 and
            // succeeded true, so no failure is reported. With flag true, the loop ends after one
            // try whatever its result.
            if (this.scheduler.tryFetch()) {
                succeeded = true;
                if (!flag) {
                    break;
                }
            }

            ++attempt;
            if (flag) {
                break;
            }
        }

        if (!succeeded) {
            Logger.notice(PollScheduler.TAG, retryLogMessage);
            this.scheduler.handleFailure();
        }

        // Called on both outcomes, after handleFailure when no fetch succeeded.
        this.scheduler.finish();
    }
}
