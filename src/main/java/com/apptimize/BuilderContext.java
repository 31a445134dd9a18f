package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Values every entry made with this context carries (session, user and the like). */
public class BuilderContext implements Serializable {
    private static final long serialVersionUID = 0L;
    final Map<String, Object> values;

    public BuilderContext(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }
}
