package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Source of the user's group memberships (group name to members) for targeting. */
interface UserInfo {
    Map<String, Set<String>> getAttributes();
}
