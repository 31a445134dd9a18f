package com.apptimize;

import android.view.Gravity;

/** The end bits of a TextView's gravity. */
class EndGravity extends StartGravity {
    EndGravity(Object unused) {
        super(Gravity.END);
    }
}
