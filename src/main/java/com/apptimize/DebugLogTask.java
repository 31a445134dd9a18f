/*
 * Logs a message behind a fixed prefix and then passes the store's enrolled ids, together with the
 * assignment found for each id, to the store's results tracker.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class DebugLogTask extends TaggedRunnable
{
    final ApptimizeStore store;
    final String debugMessage;
    private static final String logPrefix;
    
    DebugLogTask(final ApptimizeStore store, final String debugMessage) {
        this.store = store;
        this.debugMessage = debugMessage;
    }
    
    @Override
    public void run() {
        final int flag = Build2.flag;
        Logger.info(ApptimizeStore.TAG, DebugLogTask.logPrefix + this.debugMessage);
        // Assignments are collected in the iteration order of getEnrolledIds, so list position i
        // belongs to the i-th id.
        final List<Event> list = new LinkedList<>();
        final Iterator<Long> iterator = this.store.getEnrolledIds().iterator();
        while (iterator.hasNext()) {
            list.add(this.store.findAssignment(iterator.next()));
            if (flag != 0) {
                break;
            }
        }
        // getEnrolledIds is called a second time here, so the positional pairing with the list
        // holds only if both calls yield the same ids in the same order.
        this.store.resultsTracker.track(this.store.getEnrolledIds(), list);
    }
    
    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // Keys cycle through 41, 19, 18, 118 and 119; for example, the character at index 9 uses 9
        // % 5 = 4, giving key 119.
        final char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    static {
        // Built once when the class loads and shared by every instance.
        logPrefix = decode("");
    }
}
