/*
 * Wraps Bitmap.createBitmap with DisplayMetrics in a static helper, suppressing the lint NewApi
 * check.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapCreator
{
    @SuppressLint("NewApi")
    public static Bitmap createBitmap(DisplayMetrics displayMetrics, int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(displayMetrics, width, height, config);
    }
}
