package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** A place in the mirrored view tree: a node, or the root the top nodes hang from. */
interface CollectorHost {
    ViewState getState();

    /** The keys from the root down to this host, as a new list the caller may extend. */
    List<AttributeSet> getAttributeList();

    JSONObject toJson();

    void refreshTree(boolean refreshFrozen, Set<CollectorHost> hierarchy);
}
