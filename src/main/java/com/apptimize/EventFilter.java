package com.apptimize;

/** Per node-type callbacks; each returns true to go on into the node's children. */
interface EventFilter {
    boolean accept(Event event);

    boolean accept(ExperimentKey experimentKey);

    boolean accept(SdkEvent sdkEvent);

    boolean accept(User user);

    boolean accept(ExperimentGroup experimentGroup);

    boolean accept(ExperimentConfig experimentConfig);

    boolean accept(Visitor visitor);

    boolean accept(Visit visit);
}
