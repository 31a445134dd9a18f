/*
 * Runs each callback queued under one batch number, taking the queue out of the ImageCache's
 * pendingCallbacks first. The flag read at the start can cut the run short after the first
 * callback.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

//Runs the callbacks queued for a batch
class BatchRunnable extends TaggedRunnable
{
    /**
     * Shared cache whose pendingCallbacks map holds the queued callbacks for each batch.
     */
    final ImageCache imageCache;
    final int batchNumber;

    BatchRunnable(ImageCache imageCache, int batchNumber) {
        this.imageCache = imageCache;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        int loop = ImageCache.flowFlag;
        // The queue is removed, not just read, so a second run for the same batch gets null and
        // does nothing.
        List<TaggedRunnable> queue = imageCache.pendingCallbacks.remove(batchNumber);
        if (queue != null) {
            Iterator<TaggedRunnable> iterator = queue.iterator();
            while (iterator.hasNext()) {
                iterator.next().run();
                // ImageCache.flowFlag was read once before the loop, so a nonzero value stops
                // iteration after the first callback.
                if (loop != 0) break;
            }
        }
    }
}
