package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Records, by variable name with the test it comes from, the variants whose targeting holds that need no
 * allocation: the document's own and those of instant-update and winner groups (ApptimizeStore lists these).
 */
class KeyRuleSet extends AcceptAllFilter {
    PassThroughKeyRule passThroughKeyRule;
    FlagRule flagRule;
    private final Map<String, Variant> variants;
    private final Map<String, Long> variableTests;

    KeyRuleSet(Map<String, Variant> variants, Map<String, Long> variableTests, List<ExperimentRecord> records, AppSession session) {
        this.variants = variants;
        this.variableTests = variableTests;
    }

    @Override
    public boolean accept(ExperimentConfig config) {
        return Boolean.TRUE.equals(flagRule.getValue());
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        return Boolean.TRUE.equals(flagRule.getValue()) && (group.isInstantUpdate() || group.isWinner());
    }

    @Override
    public boolean accept(ExperimentKey key) {
        if (key instanceof Variant && Boolean.TRUE.equals(flagRule.getValue())) {
            Variant variant = (Variant) key;
            variants.put(variant.getName(), variant);
            Long testId = passThroughKeyRule.getTestId();
            if (testId != null) {
                variableTests.put(variant.getName(), testId);
            }
        }
        return true;
    }
}
