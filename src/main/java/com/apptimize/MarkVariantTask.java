/*
 * Removes the enrollment for a session's variant id from the Apptimize store. A verbose log
 * through the session cache is tried first and can end the run. When no Apptimize instance exists,
 * a critical message is logged instead and the store is not touched.
 */
package com.apptimize;

class MarkVariantTask extends TaggedRunnable {

    /**
     * Slot 1 is the verbose session-cache message, which is checked first; slot 0 is the critical
     * missing-instance message.
     */
    private static final String[] variantLogMessages;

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
                // Index 6 gives 6 % 5 = 1, so key 42.
                switch (index % 5) {
                    case 0:
                        key = 71;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 8;
                        break;
                    default:
                        key = 77;
                        break;
                }

                chars[index] = (char) (chars[index] ^ key);
                index++;
            }

            decoded[slot] = (new String(chars)).intern();
        }

        variantLogMessages = decoded;
    }

    final VariantSession session;

    MarkVariantTask(VariantSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // A true result from the cache's log call ends the run before the instance is checked or
        // the store is touched.
        if (Apptimize.sessionCache != null && Apptimize.sessionCache
                .log(ApptimizeOptions.LogLevel.Verbose, Apptimize.simpleName, variantLogMessages[1])) {
            return;
        }

        if (Apptimize.instance == null) {
            Logger.critical(Apptimize.simpleName, variantLogMessages[0]);
            return;
        }

        // The session's variantId is read when run executes, not when the task is built.
        Apptimize.instance.getStore().removeEnrollment(this.session.variantId);
    }
}
