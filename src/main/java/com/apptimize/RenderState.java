/*
 * Holds mutable drawing state for its owning Renderer: an output buffer, visibility (initially
 * false), scale (initially 1.0) and bounds.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class RenderState {
    public RenderState(Renderer owner) {
        this.owner = owner;
        visible = false;
        scale = 1.0;
    }

    public ByteArrayOutputStream buffer;
    public boolean visible;
    public double scale;
    public Rect bounds;
    public static boolean flowFlag;

    final Renderer owner;
}
