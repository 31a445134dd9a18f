/*
 * Builds rule trees, experiment groups, tests and whole experiment documents for other tests by
 * reaching private constructors and fields through reflection. rule is the base that attr and all
 * build on. group and doc parse an object and then overwrite its conditions field through with, so
 * the rules given replace whatever the parse produced. with and field share declared, which
 * searches up the class chain. await drives Robolectric's main looper, so queued main-thread work
 * runs while a test polls.
 */
package com.apptimize;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Builds rules and experiment documents for tests. Condition.fromJson and ExperimentConfig.fromJson
 * cannot build them (their JSON keys are blank hidden strings), so the private constructors are used.
 */
final class TestDocs {
    /**
     * Calls the five-argument private Condition constructor. The value type comes from
     * Condition.typeOf(op), so callers only pick the operator, and the trailing ApptimizeConfig
     * argument is always null.
     */
    static Condition rule(Operator op, ConditionSource source, Object value) throws Exception {
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(ValueType.class, ConditionSource.class, Operator.class, Object.class, ApptimizeConfig.class);
        c.setAccessible(true);
        return c.newInstance(Condition.typeOf(op), source, op, value, null);
    }

    /**
     * Wraps the attribute name in an AttributeSource, so the rule compares that attribute against
     * value.
     */
    static Condition attr(String name, Operator op, Object value) throws Exception {
        return rule(op, new AttributeSource(name), value);
    }

    /**
     * A rule with no source whose value is the child rules as a fixed-size list, which rule passes
     * on unchanged.
     */
    static Condition all(Operator op, Condition... children) throws Exception {
        return rule(op, null, Arrays.asList(children));
    }

    /**
     * Reads alternating keys and values, so map("class", "x") gives {class=x}. A repeated key
     * keeps its later value. An odd-length array throws on kv[i + 1], and a non-String key throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Returns the target itself so the call can sit inline, as group and doc use it.
     */
    static <T> T with(T target, String field, Object value) throws Exception {
        declared(target, field).set(target, value);
        return target;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String field) throws Exception {
        return (T) declared(target, field).get(target);
    }

    /**
     * Starts at the runtime class and walks up through the superclasses, so private fields
     * declared in a parent are found. If a name is shadowed, the nearest class wins.
     */
    private static Field declared(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain, up to Object, declares the name.
        throw new NoSuchFieldException(name);
    }

    static ExperimentGroup group(String json, Condition... conditions) throws Exception {
        // The second argument to fromJson is null. The conditions field is then replaced by the
        // given rules, which is an empty list when none are passed.
        return with(ExperimentGroup.fromJson(new JSONObject(json), null), "conditions", Arrays.asList(conditions));
    }

    static Test test(long id, String variant) throws Exception {
        // For example, test(7, "var7") parses {testId:7, testName:"t7", variantName:"var7"}, so
        // each test's name is "t" followed by its id.
        return Test.fromJson(new JSONObject().put("testId", id).put("testName", "t" + id).put("variantName", variant), null);
    }

    static ExperimentConfig doc(int version, List<Condition> target, List<ConfigPart> parts, List<ExperimentGroup> groups,
            List<Variant> variants, List<Test> tests) throws Exception {
        // The same JSON, with only the version varying and a fixed timestamp of 100, feeds both
        // the SettingsBlock and the MetaBlock.
        JSONObject json = new JSONObject().put("meta", new JSONObject().put("version", version).put("timestamp", 100));
        // The settings' target rules are replaced by target, so an empty list puts no targeting on
        // the document.
        SettingsBlock settings = with(SettingsBlock.fromJson(json, null), "conditions", target);
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class, int.class, List.class,
                List.class, MetaBlock.class, SettingsBlock.class, List.class, List.class, List.class, List.class);
        c.setAccessible(true);
        // The leading arguments (4, "doc", 4, an empty list and the single name "app") are the
        // same for every document built here. The caller's lists are passed in as they are.
        return c.newInstance(4, "doc", 4, new ArrayList<String>(), Collections.singletonList("app"), MetaBlock.fromJson(json, null),
                settings, parts, groups, variants, tests);
    }

    static ExperimentConfig doc(int version, ExperimentGroup... groups) throws Exception {
        // Shorthand with no target rules, parts, variants or tests. The groups list is fixed-size,
        // while the other lists can still be added to.
        return doc(version, Collections.<Condition>emptyList(), new ArrayList<ConfigPart>(), Arrays.asList(groups),
                new ArrayList<Variant>(), new ArrayList<Test>());
    }

    /** Runs the main looper until the condition holds (10 s at most); the tests' one polling loop. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms until a 10 s deadline. Each pass idles the main looper before checking,
        // so work posted to the main thread can make the condition true. On timeout it returns
        // false, so the caller's assertTrue fails instead of the test hanging.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
