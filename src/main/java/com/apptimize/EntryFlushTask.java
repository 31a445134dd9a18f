/*
 * Adds a pending entry to an entry store through the handler when settings report the SDK enabled,
 * flushing the handler's pending work first. Otherwise it passes the same builder and store to the
 * handler's enqueue together with a fixed message, so the add is deferred.
 */
package com.apptimize;

class EntryFlushTask extends TaggedRunnable {
    private static final String deferredMessage;
    final AbstractBuilder entryToAddBuilder;
    final EntryStore entryStoreFlushing;
    final EntryStoreHandler handler;

    EntryFlushTask(final EntryStoreHandler handler, final AbstractBuilder entryToAddBuilder, final EntryStore entryStoreFlushing) {
        this.handler = handler;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        if (this.handler.environment.getSettings().isEnabled()) {
            // The flush runs before the add, so anything already pending is handled ahead of this
            // entry.
            this.handler.flushPending();
            this.handler.addEntry(this.entryToAddBuilder, this.entryStoreFlushing);
            // A zero flag ends the task here. Any other value falls through, and the entry is also
            // enqueued after being added.
            if (Build2.branchFlag == 0) {
                return;
            }
        }
        // Reached when settings are disabled, or when they are enabled and the flag is non-zero.
        this.handler.enqueue(EntryFlushTask.deferredMessage, this.entryToAddBuilder, this.entryStoreFlushing);
    }

    // Reverses the XOR obfuscation applied to the stored string.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        deferredMessage = decode("");
    }
}
