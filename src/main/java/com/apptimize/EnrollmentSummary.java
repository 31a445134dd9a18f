/*
 * Holds one enrollment's test id, cycle and variant index, and gives them as a fresh map under the
 * keys testId, cycle and variantIndex, each boxed as Long.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** A test enrollment as results report it. */
class EnrollmentSummary {
    final long testId;
    final long cycle;
    final long variantIndex;

    EnrollmentSummary(long testId, long cycle, long variantIndex) {
        this.testId = testId;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("testId", testId);
        map.put("cycle", cycle);
        map.put("variantIndex", variantIndex);
        return map;
    }
}
