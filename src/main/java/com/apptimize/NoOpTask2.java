/*
 * A task whose run does nothing; it only holds an image cache reference.
 */
package com.apptimize;

class NoOpTask2 extends TaggedRunnable {
    final ImageCache imageCache;

    NoOpTask2(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
    }
}
