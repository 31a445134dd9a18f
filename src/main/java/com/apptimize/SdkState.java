package com.apptimize;

/** Config preprocessor: gathers the SDK parameters the document's SDK events set and hands them to the remote session. */
class SdkState implements Listener {
    static int depth;
    private final RemoteSession session;

    SdkState(RemoteSession session) {
        this.session = session;
    }

    @Override
    public void process(SerializedAction action, TaggedRunnable next) {
        if (action instanceof ExperimentConfig) {
            SettingsBuilder builder = SettingsBuilder.defaults();
            ((ExperimentConfig) action).accept(new GatheringVisitor(new SdkEventCounter(this, builder)));
            session.update(builder.build());
        }
        next.run();
    }
}
