package com.apptimize;

/** Map matching takes values only from the compared map: a key it lacks has no value. */
class MatchRules implements ValueLookup {
    @Override
    public Object getValue(String key) {
        return null;
    }
}
