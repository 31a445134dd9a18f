/*
 * Carries a snapshot of inputs so that a later run can pass them all to
 * SnapshotManager.applyIfNewer in one call and then signal completion. The constructor only stores
 * references, and every argument is read when run executes, so later changes to the passed
 * objects, such as the variantsForced set, are seen by the apply. Logging, applying and the
 * completion callback happen in that order on whichever thread runs the task.
 */
package com.apptimize;

import java.util.Set;

class ApplyResultsTask extends TaggedRunnable {
    final SnapshotManager configManager;
    final SerializedAction metaData;
    final MetricsSnapshot resultsV3;
    final ExperimentSource metaMetaData;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final Context2 filterState;
    final TaggedRunnable completionCallback;
    /**
     * Debug message logged under SnapshotManager.TAG at the start of each run; the static block
     * below builds it once when the class loads and interns it.
     */
    private static final String resultTag;

    static {
        // XOR-decodes the stored text with a repeating five-value key
        char[] arr = "".toCharArray();
        int inc = 0;
        while (inc < arr.length) {
            int key;
            switch (inc % 5) {
                case 0:
                    key = 0x47;
                    break;
                case 1:
                    key = 0x3a;
                    break;
                case 2:
                    key = 0x43;
                    break;
                case 3:
                    key = 0x6e;
                    break;
                default:
                    key = 0x2b;
                    break;
            }
            arr[inc] = (char) (arr[inc] ^ key);
            inc++;
        }
        resultTag = new String(arr).intern();
    }

    ApplyResultsTask(SnapshotManager configManager, SerializedAction metaData, MetricsSnapshot resultsV3, ExperimentSource metaMetaData, Set variantsForced, boolean variantsForcedShowHotfixes, Context2 filterState, TaggedRunnable completionCallback) {
        this.configManager = configManager;
        this.metaData = metaData;
        this.resultsV3 = resultsV3;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        Logger.debug(SnapshotManager.TAG, resultTag);
        configManager.applyIfNewer(metaData, resultsV3, metaMetaData, variantsForced, variantsForcedShowHotfixes, filterState);
        // Runs only after applyIfNewer returns normally; if the apply throws, the completion
        // callback is skipped.
        completionCallback.run();
    }
}
