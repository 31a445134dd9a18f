package com.apptimize;

/** The walk that collects the variable keys a user may get into a KeyCollector. */
class CollectRequest extends RuleWrapper {
    CollectRequest(KeyCollector collector) {
        super(collector);
    }
}
