package com.apptimize;

/** A URL template of the context's config, by key. */
class KeySource extends ConditionSource {
    KeySource(String key) {
        super(2, key);
    }

    @Override
    Object getValue(Context2 context) {
        return context.getConfig() == null ? null : context.getConfig().getUrlTemplates().get(name);
    }
}
