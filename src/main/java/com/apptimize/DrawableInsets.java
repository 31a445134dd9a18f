/*
 * Holds an optional padding Rect for a Drawable and moves it between three forms: an
 * InsetDrawable, a nested JSON object and the plain inner drawable. fromDrawable and fromJson
 * capture the padding, and wrapDrawable and toJson apply or write it back. A null padding means no
 * insets: wrapping returns the drawable unchanged and toJson adds nothing. JSON keys are built
 * once in the static initializer and looked up by array position.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawableInsets {
    private final Rect padding;
    private static final String[] keys;

    static {
        // Reads and writes pick keys by index, so reordering this array changes which JSON field
        // each edge maps to.
        keys = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // Reverses the XOR obfuscation applied to the stored strings.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 16;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 123;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private DrawableInsets(final Rect padding) {
        this.padding = padding;
    }

    private Drawable applyInsets(final Drawable drawable) {
        // With no padding the same drawable instance is returned rather than a zero-inset wrapper.
        if (this.padding == null) {
            return drawable;
        }
        return new InsetDrawable(drawable, this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
    }

    private void writeJson(final JSONObject jsonObject) throws JSONException {
        if (this.padding == null) {
            return;
        }
        // The four edges are nested under one key instead of being written onto the caller's
        // object.
        final JSONObject value = new JSONObject();
        value.put(DrawableInsets.keys[8], this.padding.left);
        value.put(DrawableInsets.keys[6], this.padding.right);
        value.put(DrawableInsets.keys[7], this.padding.top);
        value.put(DrawableInsets.keys[10], this.padding.bottom);
        jsonObject.put(DrawableInsets.keys[9], value);
    }

    public void toJson(final JSONObject jsonObject) throws JSONException {
        this.writeJson(jsonObject);
    }

    private static Rect readPadding(final JSONObject jsonObject) throws JSONException {
        // A missing key yields null rather than an empty Rect, so the instance acts as having no
        // insets. If the entry is present but a field is missing or has the wrong type,
        // getJSONObject or getInt throws JSONException.
        if (!jsonObject.has(DrawableInsets.keys[5])) {
            return null;
        }
        final JSONObject paddingJson = jsonObject.getJSONObject(DrawableInsets.keys[2]);
        final Rect rect = new Rect();
        rect.left = paddingJson.getInt(DrawableInsets.keys[1]);
        rect.right = paddingJson.getInt(DrawableInsets.keys[0]);
        rect.top = paddingJson.getInt(DrawableInsets.keys[4]);
        rect.bottom = paddingJson.getInt(DrawableInsets.keys[3]);
        return rect;
    }

    public static DrawableInsets fromJson(final JSONObject jsonObject) throws JSONException {
        return new DrawableInsets(readPadding(jsonObject));
    }

    public static DrawableInsets fromDrawable(final Drawable drawable) {
        if (drawable instanceof InsetDrawable) {
            final InsetDrawable insetDrawable = (InsetDrawable)drawable;
            final Rect padding = new Rect();
            // getPadding fills the Rect in place, and those values become this instance's insets.
            insetDrawable.getPadding(padding);
            return new DrawableInsets(padding);
        }
        // Any other drawable, including null, since instanceof is false for null, gives an
        // instance with no padding.
        return new DrawableInsets(null);
    }

    public static Drawable unwrapDrawable(final Drawable drawable) {
        if (drawable instanceof InsetDrawable) {
            return DrawableUtils.getInnerDrawable((InsetDrawable)drawable);
        }
        // Non-inset drawables, null included, are returned as given.
        return drawable;
    }

    public Drawable wrapDrawable(final Drawable drawable) {
        return this.applyInsets(drawable);
    }
}
