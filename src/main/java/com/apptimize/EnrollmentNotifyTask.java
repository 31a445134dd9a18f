/*
 * Notifies an enrollment listener about one test. When run, it first records the tag with
 * SessionTracker and then calls onEnrolledInTest with the captured test info, on the running
 * thread.
 */
package com.apptimize;

class EnrollmentNotifyTask extends TaggedRunnable {
    final ApptimizeStore store;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    /**
     * Event name passed to SessionTracker.track on every run; it is decoded once when the class
     * loads and interned, so all uses share one instance.
     */
    private static final String enrollTag;

    static {
        // XOR-decodes the stored text with a repeating five-value key
        char[] arr = "".toCharArray();
        int inc = 0;
        while (inc < arr.length) {
            int key;
            switch (inc % 5) {
                case 0:
                    key = 0x5d;
                    break;
                case 1:
                    key = 0x3f;
                    break;
                case 2:
                    key = 0x41;
                    break;
                case 3:
                    key = 0x4;
                    break;
                default:
                    key = 0x44;
                    break;
            }
            arr[inc] = (char) (arr[inc] ^ key);
            inc++;
        }
        enrollTag = new String(arr).intern();
    }

    EnrollmentNotifyTask(ApptimizeStore store, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.store = store;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        // Tracking comes before the listener call, so the event is recorded even if the listener
        // throws.
        SessionTracker.track(enrollTag);
        listener.onEnrolledInTest(testInfo);
    }
}
