/*
 * Filter that accepts every SDK event and, while its enabled flag evaluates true, merges the
 * event's parameters into the builder.
 */
package com.apptimize;

class SdkEventFilter extends AcceptAllFilter {

    private final SettingsBuilder sdkParametersBuilder;

    public SdkEventFilter(SettingsBuilder sdkParametersBuilder) {
        this.sdkParametersBuilder = sdkParametersBuilder;
    }

    @Override
    public boolean accept(SdkEvent event) {
        // enabledFlag starts null, so it must be set through setEnabledFlag before accept runs.
        if (enabledFlag.getValue().booleanValue()) {
            sdkParametersBuilder.merge(event.getParameters());
        }
        return true;
    }

    private CompositeRule enabledFlag;

    /**
     * Returns the flag it stored, so a caller can assign it and use it in one expression.
     */
    static CompositeRule setEnabledFlag(SdkEventFilter filter, CompositeRule enabledFlag) {
        filter.enabledFlag = enabledFlag;
        return enabledFlag;
    }
}
