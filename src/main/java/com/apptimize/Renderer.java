package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

/** Draws a view, scaled, into a PNG. */
class Renderer {
    RenderState render(View view, double scale) {
        RenderState state = new RenderState(this);
        state.scale = scale;
        state.visible = view.isShown();
        state.bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (view.getWidth() * scale)),
                Math.max(1, (int) (view.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) scale, (float) scale);
        view.draw(canvas);
        state.buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, state.buffer);
        bitmap.recycle();
        return state;
    }
}
