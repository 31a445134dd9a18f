/*
 * When run, opens the event uploader and then asks it to flush, in that order.
 */
package com.apptimize;

class TriggerFlushTask extends TaggedRunnable {

    final EventUploader uploader;

    TriggerFlushTask(EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        this.uploader.open();
        this.uploader.flush();
    }
}
