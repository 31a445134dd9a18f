/*
 * Reaches the drawable an InsetDrawable wraps, through InsetDrawable.getDrawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

final class DrawableUtils {
    private DrawableUtils() {
    }

    static Drawable getInnerDrawable(InsetDrawable drawable) {
        return drawable.getDrawable();
    }
}
