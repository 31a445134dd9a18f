package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotUploadTask extends TaggedRunnable
{
    final Activity val$activity;
    final Bitmap val$shotBitmap;
    final JSONArray val$viewHierarchy;
    final Host uploader;
    
    ScreenshotUploadTask(final Host uploader, final Activity val$activity, final Bitmap val$shotBitmap, final JSONArray val$viewHierarchy) {
        this.uploader = uploader;
        this.val$activity = val$activity;
        this.val$shotBitmap = val$shotBitmap;
        this.val$viewHierarchy = val$viewHierarchy;
    }
    
    @Override
    public void run() {
        this.uploader.uploadScreenshot(this.val$activity, this.val$shotBitmap, this.val$viewHierarchy, false);
    }
}
