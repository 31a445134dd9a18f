package com.apptimize;

/** Config preprocessor that fetches a config's images before the config is applied. */
class AdapterImpl implements ExtraProvider {
    private final ImageCache cache;

    AdapterImpl(ImageCache cache, Object unused) {
        this.cache = cache;
    }

    @Override
    public void process(SerializedAction action, TaggedRunnable next) {
        cache.fetchForRequest(action, next);
    }
}
