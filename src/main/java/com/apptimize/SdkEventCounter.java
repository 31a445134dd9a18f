/*
 * Filter that accepts every SDK event and merges its parameters into newSdkParametersBuilder, so
 * the builder gathers parameters from all events it is offered.
 */
package com.apptimize;

class SdkEventCounter extends AcceptAllFilter {
    final SdkState state;
    final SettingsBuilder newSdkParametersBuilder;

    SdkEventCounter(SdkState appSdkState, SettingsBuilder newSdkParametersBuilder) {
        int depth = SdkState.depth;
        this.state = appSdkState;
        this.newSdkParametersBuilder = newSdkParametersBuilder;
        if (TaggedRunnable.level != 0) {
            depth++;
            SdkState.depth = depth;
        }
    }

    @Override
    public boolean accept(SdkEvent event) {
        int depth = SdkState.depth;
        newSdkParametersBuilder.merge(event.getParameters());
        if (depth != 0) {
            int level = TaggedRunnable.level;
            level++;
            TaggedRunnable.level = level;
        }
        // Returning true lets every event through; this filter only collects.
        return true;
    }
}
