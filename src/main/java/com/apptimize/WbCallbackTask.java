/*
 * Asks the image loader to ensure its cache directory exists when run, as a queued step.
 */
package com.apptimize;

class WbCallbackTask extends TaggedRunnable {
    final ImageLoader imageLoader;

    WbCallbackTask(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void run() {
        this.imageLoader.ensureCacheDir();
    }
}
