package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/** A node that mirrors one view of the app. */
interface ViewTarget extends CollectorHost {
    void refresh();

    void update(CollectorHost source, Integer index);

    void freeze();

    void reload();

    void refreshChildren();

    void collectNodes(Set<CollectorHost> nodes);

    void onOverride(ViewBinding<?, ?, ?> binding, Method method);

    void onStart();

    void onStop();
}
