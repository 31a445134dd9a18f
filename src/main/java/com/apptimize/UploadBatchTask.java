/*
 * Calls the loader's fetchAndDeliver for one URI and batch number when run, so each fetch can run
 * as its own queued task.
 */
package com.apptimize;

import java.net.URI;

class UploadBatchTask extends TaggedRunnable {
    final int batchNumber;
    final URI uri;
    final ImageLoader imageLoader;

    UploadBatchTask(ImageLoader imageLoader, URI uri, int batchNumber) {
        this.imageLoader = imageLoader;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        this.imageLoader.fetchAndDeliver(this.uri, this.batchNumber);
    }
}
