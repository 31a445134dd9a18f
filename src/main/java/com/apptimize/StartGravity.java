package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The start bits of a TextView's gravity; EndGravity reads and writes the end bits the same way. */
class StartGravity extends TextGravity {
    private final int mask;

    StartGravity(Object unused) {
        this(Gravity.START);
    }

    StartGravity(int mask) {
        this.mask = mask;
    }

    @Override
    public Integer get(TextView view) {
        return view.getGravity() & mask;
    }

    @Override
    public void set(TextView view, Integer value) {
        setGravityFlags(view, value, mask);
    }

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method findMethod() throws NoSuchMethodException {
        return TextView.class.getMethod("setGravity", int.class);
    }
}
