package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The end bits of a TextView's gravity. */
class EndGravity extends TextGravity {
    EndGravity(Object unused) {
    }

    @Override
    public Integer get(TextView view) {
        return view.getGravity() & Gravity.END;
    }

    @Override
    public void set(TextView view, Integer value) {
        setGravityFlags(view, value, Gravity.END);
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
