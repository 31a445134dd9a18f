package com.apptimize;

import java.util.List;
import java.util.Map;

/** Supplies the custom attribute sets targeting may use. */
interface DataProvider {
    List<Map<String, Object>> getAll();
}
