/*
 * Reports a checksum mismatch for the task it was built with. It looks up the current process name
 * and logs a notice formatted from the task's name, that process name and both checksums. It then
 * dispatches a CHECKSUM_MISMATCH event through the client's sdk, with a MismatchHandler holding
 * this reporter and the process name.
 */
package com.apptimize;

class ChecksumMismatchReporter extends TaggedRunnable {
    private static final String messageFormat;
    final ChecksumTask checksumTask;

    ChecksumMismatchReporter(final ChecksumTask checksumTask) {
        this.checksumTask = checksumTask;
    }

    @Override
    public void run() {
        // The name is fetched once, so the log line and the handler see the same value.
        final String currentProcessName = DeviceInfo.getCurrentProcessName(this.checksumTask.client.context);
        Logger.notice(ApptimizeServiceClient.tag, String.format(ChecksumMismatchReporter.messageFormat, this.checksumTask.name, currentProcessName, this.checksumTask.msgChecksum, this.checksumTask.myChecksum));
        this.checksumTask.client.sdk.dispatch(EventType.CHECKSUM_MISMATCH, new MismatchHandler(this, currentProcessName));
    }

    // Reverses the XOR obfuscation applied to the stored string.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The masks repeat every five characters: index 7 gives 7 % 5 = 2 and mask 63, and
            // applying the same XOR twice restores the input.
            switch (index % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        messageFormat = decode("");
    }
}
