/*
 * Moves a runnable onto the main thread. Running this task posts a NestedRunnableTask there, which
 * runs the stored runnable and is tagged with a name decoded at class load.
 */
package com.apptimize;

class RunnableWrapperTask extends TaggedRunnable {
    final SerialExecutor executor;
    final TaggedRunnable runnable;
    /**
     * Third argument to MainThread.post; it is interned, so every post uses the same string
     * instance.
     */
    private static final String lookupName;

    static {
        // XOR-decodes the stored text with a repeating five-value key
        char[] arr = "".toCharArray();
        int inc = 0;
        while (inc < arr.length) {
            int key;
            // Position 6 takes 6 % 5 = 1, the second key, so the key sequence repeats every five
            // characters.
            switch (inc % 5) {
                case 0:
                    key = 0xb;
                    break;
                case 1:
                    key = 0xb;
                    break;
                case 2:
                    key = 0x7a;
                    break;
                case 3:
                    key = 0x28;
                    break;
                default:
                    key = 0x7c;
                    break;
            }
            arr[inc] = (char) (arr[inc] ^ key);
            inc++;
        }
        lookupName = new String(arr).intern();
    }

    RunnableWrapperTask(SerialExecutor executor, TaggedRunnable runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        MainThread.post(SerialExecutor.TAG, new NestedRunnableTask(this), lookupName);
    }
}
