package com.apptimize;

/** A store the SDK keeps on disk; its backend writes pending changes out on flush. */
class PersistentStore {
    interface Backend {
        void flush();
    }

    private final Backend backend;

    PersistentStore(Backend backend) {
        this.backend = backend;
    }

    Backend getBackend() {
        return backend;
    }
}
