/*
 * Defers a screenshot upload: when run, it passes the activity, the bitmap and the view hierarchy
 * JSON to the host's uploadScreenshot, with the last argument fixed to false. The bitmap and JSON
 * are held by reference until then.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotUploadTask extends TaggedRunnable
{
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final Host host;
    
    ScreenshotUploadTask(final Host host, final Activity activity, final Bitmap shotBitmap, final JSONArray viewHierarchy) {
        this.host = host;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }
    
    @Override
    public void run() {
        this.host.uploadScreenshot(this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
