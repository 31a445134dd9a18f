package com.apptimize;

/** The namespaces attributes are kept in. */
public enum EventNames {
    PREDEFINED, CUSTOM, PROVIDED, TEST_TAGS, USER_PROFILE, USER_SESSION, USER_HISTORY, USER_STATE
}
