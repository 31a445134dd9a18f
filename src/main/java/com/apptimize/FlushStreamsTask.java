/*
 * Flushes a session tracker's primary and secondary streams, each while holding that stream's own
 * monitor, and then clears the tracker's flushing flag. A failure in one stream is logged as a
 * warning with its own message. It does not stop the other stream from being flushed.
 */
package com.apptimize;

class FlushStreamsTask extends TaggedRunnable {

    /**
     * Slot 0 is logged when the primary stream fails and slot 1 when the secondary stream fails.
     */
    private static final String[] flushErrorMessages;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[2];

        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int length = chars.length;
            int index = 0;

            // Each character is XORed with a five-value rotating key.
            while (index < length) {
                int key;
                // Index 13 gives 13 % 5 = 3, so key 62.
                switch (index % 5) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 14;
                        break;
                    case 3:
                        key = 62;
                        break;
                    default:
                        key = 92;
                        break;
                }

                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            decoded[slot] = (new String(chars)).intern();
        }

        flushErrorMessages = decoded;
    }

    final SessionTracker tracker;

    FlushStreamsTask(SessionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        if (this.tracker.primaryStream != null) {
            // Locking on the stream object means any other code that synchronizes on the same
            // stream waits until this flush ends.
            synchronized (this.tracker.primaryStream) {
                try {
                    this.tracker.primaryStream.flush();
                } catch (Exception e) {
                    Logger.warn(SessionTracker.TAG, flushErrorMessages[0], e);
                }
            }
        }

        if (this.tracker.secondaryStream != null) {
            // The secondary stream is flushed even if the primary flush threw, because that
            // Exception was caught above.
            synchronized (this.tracker.secondaryStream) {
                try {
                    this.tracker.secondaryStream.flush();
                } catch (Exception e) {
                    Logger.warn(SessionTracker.TAG, flushErrorMessages[1], e);
                }
            }
        }

        // Cleared after both flush attempts, including after caught failures. A Throwable that is
        // not an Exception would escape before this line.
        this.tracker.flushing = false;
    }
}
