/*
 * Records a session event and then tells one enrollment listener that a test was left. It passes
 * the test info and the reason captured at construction. The event label is built once, when the
 * class loads.
 */
package com.apptimize;

class UnenrollmentNotifier extends TaggedRunnable
{
    final Apptimize.UnenrollmentReason reason;
    final ApptimizeStore store;
    final ApptimizeTestInfo testInfo;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    private static final String eventLabel;
    
    UnenrollmentNotifier(final ApptimizeStore store, final Apptimize.OnTestEnrollmentChangedListener listener, final ApptimizeTestInfo testInfo, final Apptimize.UnenrollmentReason reason) {
        this.store = store;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }
    
    @Override
    public void run() {
        // Tracking comes first, so the event is logged even if the listener throws.
        SessionTracker.track(UnenrollmentNotifier.eventLabel);
        this.listener.onUnenrolledInTest(this.testInfo, this.reason);
    }
    
    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // Keys cycle through 26, 106, 122, 58 and 2; for example, index 6 uses 6 % 5 = 1, giving
        // key 106. Only char values change, so the length stays the same.
        final char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    static {
        // Shared by every instance, since it is set in the static initializer.
        eventLabel = decode("");
    }
}
