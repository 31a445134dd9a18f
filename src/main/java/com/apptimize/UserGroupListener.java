package com.apptimize;

import java.util.Collections;

/** Re-evaluates targeting when the user's groups change. */
class UserGroupListener {
    final ApptimizeStore store;

    UserGroupListener(ApptimizeStore store) {
        this.store = store;
    }

    void onGroupsChanged() {
        store.updateAttributeTypes(Collections.<EventNames>emptyList());
    }
}
