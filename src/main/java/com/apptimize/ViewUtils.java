package com.apptimize;

import android.graphics.Point;
import android.view.View;

final class ViewUtils {
    private ViewUtils() {
    }

    /** Where the root view of the view's window is on the screen. */
    static Point getRootViewScreenPosition(View view) {
        int[] location = new int[2];
        view.getRootView().getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /** True if the view, or one of its ancestors, is not visible or the view is not attached. */
    static boolean isHidden(View view) {
        return !view.isShown();
    }
}
