/*
 * Logs a fixed info message under SnapshotManager's tag and then runs a completion callback,
 * wrapped as a TaggedRunnable. The message is built once, when the class loads.
 */
package com.apptimize;

class CompletionLogTask extends TaggedRunnable
{
    final SnapshotManager configManager;
    final TaggedRunnable completionCallback;
    private static final String logMessage;
    
    CompletionLogTask(final SnapshotManager configManager, final TaggedRunnable completionCallback) {
        this.configManager = configManager;
        this.completionCallback = completionCallback;
    }
    
    @Override
    public void run() {
        // The log line is written first, so it marks the end of this step before anything the
        // callback starts.
        Logger.info(SnapshotManager.TAG, CompletionLogTask.logMessage);
        this.completionCallback.run();
    }
    
    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // Keys cycle through 39, 7, 87, 38 and 27 by index mod 5; index 3 uses key 38, and index 5
        // wraps back to key 39.
        final char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    static {
        // Runs once at class load, so every instance shares the same message.
        logMessage = decode("");
    }
}
