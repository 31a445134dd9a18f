package com.apptimize;

class TriggerFlushTask extends TaggedRunnable {

    final EventUploader uploader;

    TriggerFlushTask(EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        EventUploader._access$100(this.uploader);
        EventUploader._access$800(this.uploader);
    }
}
