/*
 * Uploads a captured bitmap for its activity through the host when run, always passing null as the
 * third argument and true as the fourth.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class SaveScreenshotTask extends TaggedRunnable {
    final Activity activity;
    final Bitmap shotBitmap;
    final Host host;

    SaveScreenshotTask(Host host, Activity activity, Bitmap shotBitmap) {
        this.host = host;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        this.host.uploadScreenshot(this.activity, this.shotBitmap, null, true);
    }
}
