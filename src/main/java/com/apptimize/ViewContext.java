package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/** Looks up a view's binding values by name for key matching; a value the SDK overrode counts as the app's original. */
class ViewContext implements ValueLookup {
    private final ViewBindingRegistry registry;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    ViewContext(ViewBindingRegistry registry, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object getValue(String key) {
        ViewBinding<?, ?, ?> binding = registry.find(view, key);
        if (binding == null) {
            return null;
        }
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.getValue(view);
        } catch (JSONException | ApplyException e) {
            return null;
        }
    }
}
