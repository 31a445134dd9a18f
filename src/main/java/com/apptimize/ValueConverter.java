package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/** Converts a JSON colour [r, g, b(, a)] to a value of type T and back to [r, g, b, a]. */
abstract class ValueConverter<T> implements Converter<JSONArray, T> {
    protected abstract T fromRgb(int r, int g, int b);

    protected abstract int[] toChannels(T value);

    public abstract Class<T> getValueClass();

    @Override
    public T convert(JSONArray rgb) {
        try {
            T value = fromRgb(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2));
            // a given alpha goes into the top byte of the colour int, where toChannels reads it back
            return rgb.length() > 3 ? getValueClass().cast((rgb.getInt(3) << 24) | ((Integer) value & 0xffffff)) : value;
        } catch (JSONException e) {
            throw new ApplyException(e);
        }
    }

    @Override
    public JSONArray reverse(T value) {
        JSONArray channels = new JSONArray();
        for (int channel : toChannels(value)) {
            channels.put(channel);
        }
        return channels;
    }

    @Override
    public Class<JSONArray> getSourceClass() {
        return JSONArray.class;
    }

    @Override
    public Class<T> getTargetClass() {
        return getValueClass();
    }
}
