/*
 * Turns configured parameter values into tracking records. createDataItems picks a Tracking type
 * from the concrete ParameterValue subclass, buildRecord wraps that list in a TrackingRecord with
 * default predicate and policy, and buildResult pairs the record with the entry's context. A null
 * from any step flows upward as null, and collectInto and collectTyped then skip the entry.
 * collectTyped and extractMatching keep a value only when its first tracking is a VariantTracking,
 * keyed by its getKey().
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultBuilder {

    /**
     * Keyed by the value's track key. A later entry with the same key replaces the earlier result,
     * and an entry that yields no record leaves the map untouched.
     */
    public static void collectInto(ParameterEntry entry, Map<Long, TrackedResult> resultsForGroup) {
        long trackKey = entry.value.getTrackKey();
        TrackedResult result = buildResult(entry);
        if (result == null) {
            return;
        }

        resultsForGroup.put(trackKey, result);
    }

    /**
     * Fills two maps under the same variant key, one with the tracking and one with its track key,
     * so the two maps stay in step. Only the record's first tracking is examined, so an empty list
     * or a non-variant first tracking adds nothing.
     */
    public static void collectTyped(ParameterEntry entry, Map<String, VariantTracking> typedResults, Map<String, Long> allTrackKeys) {
        long trackKey = entry.value.getTrackKey();
        TrackedResult result = buildResult(entry);
        if (result == null || result.record.getTrackings().isEmpty()) {
            return;
        }

        Tracking item = result.record.getTrackings().get(0);
        if (item instanceof VariantTracking) {
            VariantTracking variant = (VariantTracking) item;
            typedResults.put(variant.getKey(), variant);
            allTrackKeys.put(variant.getKey(), trackKey);
        }
    }

    /**
     * Returns null when the value has no usable data, for example a StringParameterValue whose
     * getValue() is null. An unsupported value type throws IllegalArgumentException instead of
     * returning null.
     */
    public static TrackedResult buildResult(ParameterEntry entry) {
        TrackingRecord record = buildRecord(entry.value, entry.name);
        if (record == null) {
            return null;
        }

        return new TrackedResult(record, entry.context);
    }

    /**
     * Index 0 is the prefix of record unique names. Index 1 is the message for unsupported
     * parameter types.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Two passes. The first takes the default branch and stores slot 0, and the second runs
        // case 0, stores slot 1 and exits. Characters are XORed with a key chosen by position mod
        // 5 from 75, 59, 81, 53 and 89, so position 6 (6 % 5 = 1) uses 59.
        String[] table = new String[2];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int index = pos;
                    while (true) {
                        char ch = work[index];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 75;
                                break;
                            case 1:
                                key = 59;
                                break;
                            case 2:
                                key = 81;
                                break;
                            case 3:
                                key = 53;
                                break;
                            default:
                                key = 89;
                                break;
                        }
                        work[index] = (char) (ch ^ key);
                        pos++;
                        // end is at least one whenever this loop runs, so one character is XORed
                        // per entry before control returns to the end check.
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        index = end;
                    }
                    state = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int endCopy = end;
                    switch (step) {
                        case 0:
                            target[slot] = decoded;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
        strings = table;
    }

    /**
     * The unique name is strings[0] followed by the decimal track key. For example, track key 42
     * gives strings[0] + "42".
     */
    private static TrackingRecord buildRecord(ParameterValue paramInfo, String parameter) {
        long trackKey = paramInfo.getTrackKey();
        String uniqueName = strings[0] + String.valueOf(trackKey);

        List<Tracking> dataItems = createDataItems(paramInfo, parameter);
        if (dataItems == null) {
            return null;
        }

        // Every record built here uses the default predicate and policy, with points and views
        // both set to 1.
        TrackingPredicate predicate = TrackingPredicate.DEFAULT;
        TrackingPolicy trackingPolicy = TrackingPolicy.DEFAULT;
        int points = 1;
        int views = 1;

        return new TrackingRecord(predicate, trackingPolicy, trackKey, null, parameter, null, uniqueName, dataItems, null, points, views);
    }

    /**
     * Single-valued types give a one-element immutable list. A list value gives a mutable
     * ArrayList with one ChainedItemTracking per chained item across all elements, in element
     * order. An empty list value yields an empty list, not null.
     */
    public static List<Tracking> createDataItems(ParameterValue paramInfo, String parameter) {
        // When ParameterValue.flag is true, only the first chained item of the first element
        // becomes a tracking.
        boolean stopEarly = ParameterValue.flag;
        List<Tracking> trackings;

        // BasicParameterValue is wrapped without a null check. The string, integer and double
        // branches return null when the value is missing.
        if (paramInfo instanceof BasicParameterValue) {
            trackings = Collections.singletonList((Tracking) new BasicValueTracking(parameter, ((BasicParameterValue) paramInfo).getValue(), false, TrackingPredicate.DEFAULT, TrackingPolicy.DEFAULT));

        } else if (paramInfo instanceof StringParameterValue) {
            String value = ((StringParameterValue) paramInfo).getValue();
            if (value == null) {
                return null;
            }

            trackings = Collections.singletonList((Tracking) new StringValueTracking(parameter, value, false, TrackingPredicate.DEFAULT, TrackingPolicy.DEFAULT));
        } else if (paramInfo instanceof IntegerParameterValue) {
            Integer value = ((IntegerParameterValue) paramInfo).getValue();
            if (value == null) {
                return null;
            }

            trackings = Collections.singletonList((Tracking) new IntegerValueTracking(parameter, value, false, TrackingPredicate.DEFAULT, TrackingPolicy.DEFAULT));
        } else if (paramInfo instanceof DoubleParameterValue) {
            Double value = ((DoubleParameterValue) paramInfo).getValue();
            if (value == null) {
                return null;
            }

            trackings = Collections.singletonList((Tracking) new DoubleValueTracking(parameter, value, false, TrackingPredicate.DEFAULT, TrackingPolicy.DEFAULT));
        } else if (paramInfo instanceof ListParameterValue) {
            List<ListElement> value = ((ListParameterValue) paramInfo).getValue();
            trackings = new ArrayList<Tracking>();

            for (ListElement item : value) {
                for (ChainedItem chainedItem : item.content.items) {
                    trackings.add(new ChainedItemTracking(chainedItem, TrackingPredicate.DEFAULT, TrackingPolicy.DEFAULT));
                    if (stopEarly) break;
                }
                if (stopEarly) break;
            }

        } else {
            // Any other ParameterValue subtype fails here. No shown caller catches the exception,
            // so it propagates out of buildResult, the collect methods and extractMatching.
            throw new IllegalArgumentException(strings[1]);
        }

        return trackings;
    }

    /**
     * Reads only a root that is an ObjectValue; any other root yields an empty map. Fields whose
     * names are not in names, or whose value is null, are skipped, and a later field with the same
     * variant key replaces an earlier one. When ParameterValue.flag is true, the loop stops after
     * the first field.
     */
    public static Map<String, VariantTracking> extractMatching(ParameterSet parameterSet, Set<String> names) {
        boolean stopEarly = ParameterValue.flag;
        Map<String, VariantTracking> annotations = new HashMap<String, VariantTracking>();

        if (parameterSet.getRoot() instanceof ObjectValue) {
            ObjectValue objectValue = (ObjectValue) parameterSet.getRoot();

            for (ObjectField field : objectValue.getFields()) {
                if (names.contains(field.getName())) {
                    ParameterValue fieldValue = field.getValue();
                    if (fieldValue != null) {
                        List<Tracking> dataItems = createDataItems(fieldValue, field.getName());
                        // A null result (missing value) and an empty list (empty list value) both
                        // count as no item.
                        Tracking item = dataItems == null || dataItems.isEmpty() ? null : dataItems.get(0);

                        if (item != null && item instanceof VariantTracking) {
                            VariantTracking variant = (VariantTracking) item;
                            annotations.put(variant.getKey(), variant);
                        }
                    }
                }

                if (stopEarly) break;
            }
        }

        return annotations;
    }
}
