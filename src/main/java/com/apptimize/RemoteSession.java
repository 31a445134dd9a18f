package com.apptimize;

/** Keeps the SDK parameters the last processed config set, for targeting and results. */
class RemoteSession implements Reporter {
    private volatile Defaults sessionData = Defaults.DEFAULT;

    @Override
    public void update(Defaults parameters) {
        sessionData = parameters != null ? parameters : Defaults.DEFAULT;
    }

    Defaults getSessionData() {
        return sessionData;
    }
}
