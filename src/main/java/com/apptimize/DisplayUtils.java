/*
 * Fills the caller's Point with the display's real size, suppressing the newer-API lint warning.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

class DisplayUtils {
    @SuppressLint("NewApi")
    public static void readRealSize(Display display, Point pt) {
        display.getRealSize(pt);
    }
}
