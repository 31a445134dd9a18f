package com.apptimize;

/** Kinds of user properties the hooked analytics SDKs set, and the attribute namespace they go to. */
enum PropertyKind {
    PROPERTIESKEY(EventNames.PROVIDED), SETPROPERTY(EventNames.PROVIDED);

    final EventNames namespace;

    PropertyKind(EventNames namespace) {
        this.namespace = namespace;
    }
}
