/*
 * Starts a thread that runs an Android Looper and returns only once that looper exists, so callers
 * can build Handlers on it immediately. startLooperThread starts the thread and blocks on a
 * one-count latch. run prepares the looper, publishes it, releases the latch, and then loops until
 * the looper quits.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread
{
    private static final String TAG = LooperThread.class.getSimpleName();
    private Looper looper;
    /**
     * Released exactly once in run, after the looper is assigned. countDown/await also makes that
     * assignment visible to the waiting thread.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    private LooperThread() {
        super(strings[1]);
    }

    static public LooperThread startLooperThread() {
        LooperThread thread = new LooperThread();
        thread.startAndWait();
        return thread;
    }

    public Looper getLooper() {
        return looper;
    }

    private void startAndWait() {
        start();
        boolean interrupted = false;
        // Interrupts are absorbed so the wait always finishes with a looper, then the interrupt
        // flag is restored on the caller's thread.
        while (ready.getCount() > 0) {
            try {
                ready.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Logger.debug(TAG, strings[0] + looper);
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // Must follow the assignment so that waiters never see a null looper, and must precede
        // Looper.loop(), which blocks.
        ready.countDown();
        Looper.loop();
    }

    private static final String[] strings;

    //Decodes the XOR-obfuscated string table
    static {
        String[] values = new String[]{"", ""};

        for (int i = 0; i < values.length; i++) {
            char[] chars = values[i].toCharArray();

            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 36;
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }

            values[i] = (new String(chars)).intern();
        }

        strings = values;
    }

}
