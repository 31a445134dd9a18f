package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class SaveScreenshotTask extends TaggedRunnable {
    final Activity val$activity;
    final Bitmap val$shotBitmap;
    final Host this$0;

    SaveScreenshotTask(Host host, Activity activity, Bitmap bitmap) {
        this.this$0 = host;
        this.val$activity = activity;
        this.val$shotBitmap = bitmap;
    }

    @Override
    public void run() {
        this.this$0.uploadScreenshot(this.val$activity, this.val$shotBitmap, null, true);
    }
}
