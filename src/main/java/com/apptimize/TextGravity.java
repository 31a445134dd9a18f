package com.apptimize;

import android.widget.TextView;

public abstract class TextGravity implements ViewProperty<Integer, TextView> {

    public static final TextGravity START = new StartGravity(null);
    public static final TextGravity END = new EndGravity(null);

    // Replaces the gravity bits selected by mask with the matching bits of flags.
    static void setGravityFlags(TextView textView, int flags, int mask) {
        int gravity = textView.getGravity();
        textView.setGravity((gravity & ~mask) | (flags & mask));
    }

}
