package com.apptimize;

import java.util.Map;

/** Supplies the app's own attributes for targeting. */
public interface AttributeProvider {
    Map<String, Object> getAttributes();
}
