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
            return fromRgb(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2));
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
