package com.apptimize;

import java.net.URI;

class UploadBatchTask extends TaggedRunnable {
    final int val$batchNumber;
    final URI val$uri;
    final ImageLoader this$0;

    UploadBatchTask(ImageLoader imageLoader, URI uri, int i) {
        this.this$0 = imageLoader;
        this.val$uri = uri;
        this.val$batchNumber = i;
    }

    @Override
    public void run() {
        this.this$0.fetchAndDeliver(this.val$uri, this.val$batchNumber);
    }
}
