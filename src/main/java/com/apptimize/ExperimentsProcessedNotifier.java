/*
 * Records a session event and then calls onExperimentsProcessed on each listener in the given
 * list, as a TaggedRunnable. The list is raw and cast per element in the loop, so an element that
 * is not a listener fails with ClassCastException only when it is reached.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedNotifier extends TaggedRunnable
{
    final List listeners;
    final ApptimizeStore store;
    private static final String eventLabel;
    
    ExperimentsProcessedNotifier(final ApptimizeStore store, final List listeners) {
        this.store = store;
        this.listeners = listeners;
    }
    
    @Override
    public void run() {
        final int flag = Build2.flag;
        // The event is tracked before any listener runs, so it is recorded even if a listener
        // throws.
        SessionTracker.track(ExperimentsProcessedNotifier.eventLabel);
        // Listeners run in list order on the calling thread; an exception from one stops the rest
        // from running.
        for (final Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener : (List<Apptimize.OnExperimentsProcessedListener>) this.listeners) {
            onExperimentsProcessedListener.onExperimentsProcessed();
            if (flag != 0) {
                break;
            }
        }
    }
    
    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // Keys cycle through 54, 110, 4, 53 and 92; for example, index 8 uses 8 % 5 = 3, giving
        // key 53.
        final char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    static {
        // Computed once when the class loads.
        eventLabel = decode("");
    }
}
