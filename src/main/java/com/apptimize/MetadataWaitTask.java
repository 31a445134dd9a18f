/*
 * Waits at startup for metadata, bounded by the options' update-metadata timeout, then logs the
 * outcome and records the elapsed wait in SessionTracker. The wait happens only when settings are
 * enabled and a timeout is set. The elapsed time, measured from waitForMetadataStart, is recorded
 * on every path.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetadataWaitTask extends TaggedRunnable {
    private static final String[] messages;
    final StartupTask startupTask;
    final long waitForMetadataStart;

    static {
        messages = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    MetadataWaitTask(StartupTask startupTask, long waitForMetadataStart) {
        this.startupTask = startupTask;
        this.waitForMetadataStart = waitForMetadataStart;
    }

    // Reverses the XOR obfuscation applied to the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 26;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        int flag = Apptimize.branchFlag;
        boolean checkPendingTimeout = true;
        if (Apptimize.environment.getSettings().isEnabled()) {
            try {
                Long timeout = this.startupTask.options.getUpdateMetaDataTimeout();
                if (timeout != null) {
                    // Values outside 1 to 5000 ms are replaced by 5000 after a warning: 0 or 12000
                    // become 5000, while 300 is kept.
                    if (timeout.longValue() <= 0 || timeout.longValue() > 5000) {
                        Logger.warn(Apptimize.tag, new StringBuilder().append(messages[9]).append(timeout).append(messages[2]).append(5000L).append("").toString());
                        timeout = Long.valueOf(5000L);
                    }
                    Logger.debug(Apptimize.tag, messages[3] + timeout + messages[6] + Apptimize.environment.getTimer().now());
                    // await returns early once metadataLatch reaches zero. Its boolean result is
                    // ignored, and a timeout is detected later through getCount.
                    Apptimize.metadataLatch.await(timeout.longValue(), TimeUnit.MILLISECONDS);
                    Logger.debug(Apptimize.tag, messages[4] + Apptimize.environment.getTimer().now());
                }
                if (timeout == null || flag != 0) {
                    Logger.debug(Apptimize.tag, messages[1]);
                }
            } catch (InterruptedException ex) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers.
                Thread.currentThread().interrupt();
                Logger.error(Apptimize.tag, messages[7], ex);
            }
            // From here on the flag stays false unless the latch is still open and the branch flag
            // is non-zero.
            checkPendingTimeout = false;
            if (Apptimize.metadataLatch.getCount() > 0) {
                Logger.info(Apptimize.tag, this.startupTask.reason.getMessage());
                checkPendingTimeout = flag != 0;
            }
        }
        // When settings are disabled the flag is still true, so this line logs if a timeout is set
        // and the latch has not reached zero.
        if (checkPendingTimeout && this.startupTask.options.getUpdateMetaDataTimeout() != null && Apptimize.metadataLatch.getCount() > 0) {
            Logger.verbose(Apptimize.tag, messages[8]);
        }
        // Runs whether settings are enabled, disabled or the wait was interrupted.
        SessionTracker.record(messages[0] + Apptimize.environment.getTimer().elapsedSince(this.waitForMetadataStart) + messages[5]);
    }
}
