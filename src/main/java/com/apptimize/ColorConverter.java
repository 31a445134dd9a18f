/*
 * Converts between packed Android color ints and channel arrays. fromRgb builds an opaque color
 * from three components, and toChannels splits a color into red, green, blue and alpha, in that
 * order.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorConverter extends ValueConverter<Integer> {


    @Override
    protected Integer fromRgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toChannels(Integer i) {
        int r = Color.red(i);
        int g = Color.green(i);
        int b = Color.blue(i);
        int a = Color.alpha(i);
        return new int[]{r, g, b, a};
    }

    @Override
    public Class<Integer> getValueClass() {
        return Integer.class;
    }
}
