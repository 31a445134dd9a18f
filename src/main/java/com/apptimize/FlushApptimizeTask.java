/*
 * Posted by ScheduleLogTask, this asks the live Apptimize instance's store to send its pending
 * data. A verbose log through the session cache can end the run first. When there is no instance,
 * a critical message is logged and nothing is flushed.
 */
package com.apptimize;

class FlushApptimizeTask extends TaggedRunnable {

    /**
     * Two messages built once at class load: slot 0 for the verbose session-cache log and slot 1
     * for the critical missing-instance log.
     */
    private static final String[] flushLogMessages;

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
                // The key position cycles with the character index: index 7 gives 7 % 5 = 2, so
                // key 52.
                switch (index % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 63;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 38;
                        break;
                }

                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            // Interned, so equal decoded texts share one String instance.
            decoded[slot] = (new String(chars)).intern();
        }

        flushLogMessages = decoded;
    }

    final ScheduleLogTask task;

    FlushApptimizeTask(ScheduleLogTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // When the session cache exists and its log call returns true, the instance is not checked
        // and nothing is flushed.
        if (Apptimize.sessionCache != null && Apptimize.sessionCache
                .log(ApptimizeOptions.LogLevel.Verbose, Apptimize.simpleName, flushLogMessages[0])) {
            return;
        } else if (Apptimize.instance == null) {
            Logger.critical(Apptimize.simpleName, flushLogMessages[1]);
        } else {
            // Runs only when the cache log did not end the run and an instance exists.
            Apptimize.instance.getStore().sendPendingData();
        }
    }
}
