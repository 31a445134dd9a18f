/*
 * Sits between callers and an experiment store: it runs method-variant tests by reflection,
 * resolves typed variable values, and forwards attribute, metric, user and listener calls to the
 * store. Attribute changes go to the store first, and then, when a runtime is present, the runtime
 * is asked to send experiment keys. Reflective test runs fall back to the test's baseline() on any
 * lookup or signature problem and hand back a variant's RuntimeException instead of throwing it.
 * Static helpers check configuration Properties against fixed tables and set up storage, context
 * and caches before use.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Every collaborator is final and set once in the constructor, and the instance methods only
 * delegate to them.
 */
public class ApptimizeManager2 {

    // Encoded string table, decoded once at class load
    private static final String[] strings = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare(""))
    };

    /**
     * Used as the tag for every log call in this class.
     */
    private static final String logTag = ApptimizeManager2.class.getSimpleName();

    /**
     * Public and non-final, so other code can replace it at runtime.
     */
    public static String sdkLabel = decode(prepare(""));

    /**
     * Maps an accepted raw property value to the value getSdkEnvironment returns; any raw value
     * not among its keys makes lookupProperty throw.
     */
    final static Map<String, String> environments;

    static {
        Map<String, String> tmpEnvironments = new HashMap<String, String>();
        tmpEnvironments.put(decode(prepare("")), decode(prepare("")));
        tmpEnvironments.put(decode(prepare("")), decode(prepare("")));
        // Wrapping the filled temporary map keeps the static table fixed after class
        // initialization; the same build-then-wrap step is used for every table below.
        environments = Collections.unmodifiableMap(tmpEnvironments);
    }

    final static Map<String, String> platforms;

    static {
        Map<String, String> tmpPlatforms = new HashMap<String, String>();
        tmpPlatforms.put(decode(prepare("")), decode(prepare("")));
        tmpPlatforms.put(decode(prepare("")), decode(prepare("")));
        platforms = Collections.unmodifiableMap(tmpPlatforms);
    }

    final static Map<String, String> modes;

    static {
        Map<String, String> tmpModes = new HashMap<String, String>();
        tmpModes.put(decode(prepare("")), decode(prepare("")));
        tmpModes.put(decode(prepare("")), decode(prepare("")));
        modes = Collections.unmodifiableMap(tmpModes);
    }

    /**
     * validateProperties rejects any property whose key is not in this set.
     */
    final static Set<String> allowedPropertyKeys;

    static {
        Set<String> tmpAllowedPropertyKeys = new HashSet<String>();
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        tmpAllowedPropertyKeys.add(decode(prepare("")));
        allowedPropertyKeys = Collections.unmodifiableSet(tmpAllowedPropertyKeys);
    }

    private final ApptimizeStore store;
    private final ApptimizeRuntime runtime;
    /**
     * getConfig returns this session's manager, and getVariableValue reports value errors through
     * its event reporter.
     */
    private final AppSession config;
    private final Context context;
    private final String appKey;
    private final PersistentStore primaryStorage;
    private final PersistentStore secondaryStorage;
    private final ApptimizeOptions options;
    private final Properties properties;
    /**
     * Only read by isEnabled; no other method here consults it.
     */
    private final boolean enabled;

    /**
     * Stores each argument as given, with no null checks; store is dereferenced unchecked by most
     * instance methods, while runtime is null-checked before use.
     */
    public ApptimizeManager2(ApptimizeStore pStore,
                             ApptimizeRuntime pRuntime,
                             AppSession pConfig,
                             Context pContext,
                             String pAppKey,
                             PersistentStore pPrimaryStorage,
                             PersistentStore pSecondaryStorage,
                             ApptimizeOptions pOptions,
                             Properties pProperties,
                             boolean pEnabled) {
        this.store = pStore;
        this.runtime = pRuntime;
        this.config = pConfig;
        this.context = pContext;
        this.appKey = pAppKey;
        this.primaryStorage = pPrimaryStorage;
        this.secondaryStorage = pSecondaryStorage;
        this.options = pOptions;
        this.properties = pProperties;
        this.enabled = pEnabled;
    }

    /**
     * Returns null after a successful run or a handled fallback, and returns rather than throws a
     * RuntimeException when the variant, baseline(), enrollment or lookup raised one, so the
     * caller decides whether to rethrow it.
     */
    public static RuntimeException runTest(final ApptimizeTest instance, MethodVariant experiment,
            String methodVariable, ApptimizeStore store) {
        // When no variant is given, the name comes from the string table, so the default method is
        // found by the same reflection path.
        String methodName = strings[45];
        try {
            if (experiment != null) {
                methodName = experiment.getMethodName();
            }
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // parameters.
                method = instance.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                method = null;
                String alternativeName = null;
                String reportedName = methodName;
                // At most one rewrite rule applies, chosen by a contains check; replace then
                // rewrites every occurrence of that rule's pattern, and in the second rule the
                // rewritten name is the one reported on failure.
                if (methodName.contains(strings[24])) {
                    alternativeName = methodName.replace(strings[25], strings[30]);
                } else if (methodName.contains(strings[29])) {
                    alternativeName = methodName.replace(strings[43], strings[35]);
                    reportedName = alternativeName;
                }

                if (alternativeName != null) {
                    try {
                        method = instance.getClass().getMethod(alternativeName);
                        // Switching methodName here makes the later log messages name the method
                        // that was actually found.
                        methodName = alternativeName;
                    } catch (NoSuchMethodException nested) {
                        method = null;
                    }
                }

                if (method == null) {
                    Logger.error(logTag, strings[28] + reportedName + strings[37] + methodVariable + strings[26]);
                    // methodName is reassigned before baseline() so that, if baseline throws, the
                    // outer catch logs this text rather than the missing name.
                    methodName = strings[33];
                    instance.baseline();
                    return null;
                }
            }

            if (experiment != null) {
                Logger.verbose(logTag, strings[38] + methodVariable + strings[48] + methodName + strings[51]);
            }

            // A variant that declares any checked exception is refused: for example, throws
            // IOException sends control to baseline() and null is returned, while throws
            // IllegalStateException passes.
            for (Class<?> thr : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(thr)) {
                    Logger.error(logTag, strings[52] + methodName + strings[32] + methodVariable + strings[31]);
                    methodName = strings[36];
                    instance.baseline();
                    return null;
                }
            }

            // Enrollment is recorded only for a real variant with a store, and it happens before
            // invoke, so it stands even if the variant then throws.
            if (experiment != null && null != store) {
                store.updateTestEnrollment(ExperimentKey.create(strings[39], null, methodVariable));
            }

            try {
                method.invoke(instance);
                return null;
            } catch (IllegalAccessException e) {
                Logger.exception(logTag, strings[44] + methodName +
                strings[47] + methodVariable + strings[23], e);
                methodName = strings[34];
                instance.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    Logger.exception(logTag, strings[53] +
                    methodName +
                    strings[27] + methodVariable + strings[41], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Logger.exception(logTag, strings[54] +
                         methodName +
                         strings[50] + methodVariable + strings[46], e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            Logger.exception(logTag, strings[42] +
                    methodName + strings[40] + methodVariable + strings[49], e);
            return e;
        }
    }

    /**
     * Only a MethodVariant becomes the decision; a missing or differently typed variant leaves it
     * null, so runTest runs the default method, and testName rather than the built key is passed
     * on as the variable name.
     */
    public RuntimeException runTestByName(String testName, ApptimizeTest test) {
        MethodVariant decision = null;
        try {
            String methodVariable = ExperimentKey.create(strings[61], null, testName);
            Variant experiment = store.getVariable(methodVariable);
            if (null == experiment) {
                Logger.debug(logTag, strings[60] + testName + strings[57]);
            } else if (experiment instanceof MethodVariant) {
                decision = (MethodVariant) experiment;
            } else {
                Logger.verbose(logTag, strings[59] + testName +
                strings[58]);
            }
        } catch (Exception ex) {
            // If building the key or reading the store fails, baseline() runs directly, and its
            // own RuntimeException is returned instead of thrown.
            Logger.unexpected(logTag, strings[62], ex);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e) {
                return e;
            }
        }
        return runTest(test, decision, testName, store);
    }

    public ApptimizeStore getStore() {
        return store;
    }

    public ApptimizeRuntime getRuntime() {
        return runtime;
    }

    /**
     * Returns the session's manager rather than the session object held in config.
     */
    public ApptimizeManager getConfig() {
        return config.getManager();
    }

    public void removeVariable(String variable) {
        store.removeVariable(variable);
    }

    public void recordMetric(String metricName, double value) {
        store.recordMetric(metricName, value);
    }

    public void recordMetricValue(String metricName, double value) {
        store.setMetric(metricName, value);
    }

    public void trackEvent(String eventName, EventData category, Map<String, Object> attributes) {
        // Copying gives the store its own map, so later changes the caller makes to attributes do
        // not reach it; a null attributes map throws NullPointerException from the HashMap copy
        // constructor.
        Map<String, Object> customAttributes = new HashMap<String, Object>(attributes);
        store.recordTrackingEvent(eventName, category, customAttributes);
    }

    /**
     * Checks run in order: a variant is present, its type string matches the variable's, and for
     * code-block variables the paths match; the first failure returns the default, and only the
     * last two failures are reported as ERROR_VALUE events.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> testVariable) {
        Object local_value = VariableHelper.getDefaultValue(testVariable);
        String name = VariableHelper.getName(testVariable);
        Variant experiment = store.getVariable(name);
        if (null == experiment) {
            Logger.debug(logTag, strings[7] + ExperimentKey.describe(name) +
                    strings[6]);
            return (T) local_value;
        }

        // getType() of the variant must be non-null here, or equals throws before any fallback.
        if (!experiment.getType().equals(VariableHelper.getType(testVariable))) {
            Logger.error(logTag, strings[11] + ExperimentKey.describe(name) +
                    strings[10] + experiment.getType() + strings[4]);
            config.getEventReporter().report(
                EventType.ERROR_VALUE);
            return (T) local_value;
        }

        String codePath = VariableHelper.getCodeBlockPath(testVariable);
        // A code-block variable must match the code-block path of its experiment
        if (null != codePath) {
            // A variable with a code-block path accepts only a CodeBlockVariant; any other variant
            // kind falls back to the default.
            if (!(experiment instanceof CodeBlockVariant)) {
                Logger.error(logTag, strings[9] +
                        ExperimentKey.describe(name) +
                        strings[12]);
                config.getEventReporter().report(
                        EventType.ERROR_VALUE);
                return (T) local_value;
            }

            String backendPath = ((CodeBlockVariant) experiment).getPath();
            if (!codePath.equals(backendPath)) {
                Logger.error(logTag, strings[2] +
                        ExperimentKey.describe(name) +
                        strings[8] + backendPath + strings[1]);
                config.getEventReporter().report(
                        EventType.ERROR_VALUE);
                return (T) local_value;
            }
        }

        // Enrollment happens only after every check passes, so a mismatched variant never enrolls,
        // and it happens even when the local value is used.
        store.updateTestEnrollment(name);

        Object value;
        if (experiment.useLocalValue()) {
            value = local_value;
        } else {
            value = experiment.getValue();
        }

        Logger.verbose(logTag, strings[3] +
                ExperimentKey.describe(name) +
                strings[5] + value + "");
        // The cast to T is unchecked, so a value of the wrong runtime class fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) value;
    }

    /**
     * Each attribute mutator follows the same order: update the store first, then have the runtime
     * send experiment keys, so what it sends reflects the change.
     */
    public void applyAttributes(Map<String, Object> attributes) {
        store.setAttributes(attributes);

        // This local shadows the field; a null runtime simply skips the send.
        ApptimizeRuntime runtime = getRuntime();
        if (null != runtime) {
            runtime.sendExperimentKeys();
        }
    }

    public void setAttribute(EventNames namespace, String key, Object value) {
        store.setAttribute(namespace, key, value);

        ApptimizeRuntime runtime = getRuntime();
        if (null != runtime) {
            runtime.sendExperimentKeys();
        }
    }

    public void setAttributes(EventNames namespace, Map<String, Object> attributes) {
        store.updateAttributes(namespace, attributes);

        ApptimizeRuntime runtime = getRuntime();
        if (null != runtime) {
            runtime.sendExperimentKeys();
        }
    }

    /**
     * Same store-then-send order as the setters.
     */
    public void clearAttributes(EventNames namespace) {
        store.updateAttributeType(namespace);

        ApptimizeRuntime runtime = getRuntime();
        if (null != runtime) {
            runtime.sendExperimentKeys();
        }
    }

    public Map<String, Object> getAttributes(EventNames namespace) {
        return store.getAttributeMap(namespace);
    }

    /**
     * Plain attribute reads are scoped to the CUSTOM namespace.
     */
    public Object getAttribute(String name) {
        return getScopedAttribute(EventNames.CUSTOM, name);
    }

    public Object getScopedAttribute(EventNames namespace, String name) {
        return store.getAttribute(namespace, name);
    }

    public Map<String,ApptimizeTestInfo> getTests() {
        return store.getTestInfoMap();
    }

    public Map<String,ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdates() {
        return store.getInstantUpdateInfoMap();
    }

    public Map<Long, Map<String, Object>> getAttributesBySession() {
        return store.getTestDetails();
    }

    /**
     * A null userId is traced using the table's placeholder text, while the raw value, possibly
     * null, still goes to the device event and the store, in that order.
     */
    public void setUserId(String userId) {
        SessionTracker.record(strings[55] + (userId == null ? strings[56] : userId));
        DeviceInfo.postEvent(context, userId);
        store.setUserId(userId);
    }

    public String getInstallId() {
        return store.getInstallId();
    }

    public String getUserKey() {
        return store.getUserKey();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        store.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        store.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        store.setEnrollmentChangedListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.removeExperimentsProcessedListener(listener);
    }



    /**
     * Runs initializeSdk with the storages, context and session held since construction.
     */
    public void initializeStorage() {
        initializeSdk(primaryStorage, secondaryStorage,
                context, config);
    }


    /**
     * propertyNames also lists keys from defaults; a non-String key throws ClassCastException on
     * the cast, and a null value or a key outside allowedPropertyKeys throws SdkException naming
     * that key.
     */
    public static void validateProperties(Properties properties) {
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedPropertyKeys.contains(key)) {
                throw new SdkException(strings[17] + key);
            }
            // Values are trimmed in place, so "  5000 " becomes "5000"; keys handled before a
            // rejected one stay trimmed.
            properties.setProperty(key, value.trim());
        }
    }

    /**
     * An override key, when present, returns its property directly; otherwise lookupProperty maps
     * the raw value, giving null when it is unset. getPlatform and getMode work the same way with
     * their own keys and tables.
     */
    public static String getSdkEnvironment(Properties properties) {
        if (properties.containsKey(strings[70])) {
            return properties.getProperty(strings[69]);
        } else {
            return lookupProperty(properties, strings[68], environments);
        }
    }

    public static String getPlatform(Properties properties) {
        if (properties.containsKey(strings[14])) {
            return properties.getProperty(strings[15]);
        } else {
            return lookupProperty(properties, strings[13], platforms);
        }
    }

    public static String getMode(Properties properties) {
        if (properties.containsKey(strings[65])) {
            return properties.getProperty(strings[66]);
        } else {
            return lookupProperty(properties, strings[64], modes);
        }
    }

    /**
     * Returns null when name is absent, throws SdkException naming the key and value when the
     * value is not a key of map, and otherwise returns the mapped value.
     */
    private static String lookupProperty(
            Properties properties, String name, Map<String, String> map) {
        String value = null;
        if (!properties.containsKey(name)) {
            return value;
        }

        value = properties.getProperty(name);
        if (!map.containsKey(value)) {
            throw new SdkException(strings[21] + name + strings[22] + value);
        }

        return map.get(value);
    }

    /**
     * Returns null when no platform is configured or the interval is unset; getPlatform can itself
     * throw for an unknown platform value.
     */
    public static Long getRefreshInterval(Properties properties) {
        if (getPlatform(properties) == null) {
            return null;
        }

        String intervalString = properties.getProperty(strings[73]);
        if (intervalString == null) {
            return null;
        }

        Long interval;
        try {
            interval = Long.parseLong(intervalString);
        } catch (NumberFormatException e) {
            // A non-numeric value such as "5s" becomes an SdkException rather than a
            // NumberFormatException.
            throw new SdkException(strings[72]);
        }
        if (interval == null) {
            return null;
        }

        // Values below 3000 are raised to it with a warning: "1000" gives 3000, "-5" gives 3000,
        // "60000" stays 60000.
        Long minimumInterval = 3000L;
        if (interval < minimumInterval) {
            interval = minimumInterval;
            Logger.warn(logTag, strings[71]);
        }

        return interval;
    }

    /**
     * Same rules as getRefreshInterval, with its own key and messages.
     */
    public static Long getUploadInterval(Properties properties) {
        if (getPlatform(properties) == null) {
            return null;
        }

        String intervalString = properties.getProperty(strings[20]);
        if (intervalString == null) {
            return null;
        }

        Long interval;
        try {
            interval = Long.parseLong(intervalString);
        } catch (NumberFormatException e) {
            throw new SdkException(strings[19]);
        }

        if (interval == null) {
            return null;
        }

        // As above, "2500" becomes 3000 and a warning is logged.
        Long minimumInterval = 3000L;

        if (interval < minimumInterval) {
            interval = minimumInterval;
            Logger.warn(logTag, strings[18]);
        }
        return interval;
    }

    /**
     * Tri-state: null when the key is unset; otherwise Boolean.valueOf is true only for "true" in
     * any case, so "yes" gives false.
     */
    public static Boolean getLoggingEnabled(Properties properties) {
        String enabled = properties.getProperty(strings[16]);
        if ( enabled != null ) {
            return Boolean.valueOf(enabled);
        } else {
            return null;
        }
    }

    public static String getSdkKey(Properties properties) {
        return properties.getProperty(strings[0]);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Absent gives false; "TRUE" gives true and any other text gives false, since the Boolean is
     * unboxed.
     */
    public static boolean isTestingMode(Properties properties) {
        String testing_enabled = properties.getProperty(strings[67]);
        return (testing_enabled != null) ? Boolean.valueOf(testing_enabled) : false;
    }

    public static boolean isDebugMode(Properties properties) {
        String debugMode = properties.getProperty(strings[63]);
        return (debugMode != null) ? Boolean.valueOf(debugMode) : false;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Steps run in fixed order: flush both storages, register the context with the holder, clean
     * up stale session files, then point the file cache at the image loader's cache directory.
     */
    public static void initializeSdk(PersistentStore primaryStorage, PersistentStore secondaryStorage, Context context, AppSession config) {
        flushStorage(primaryStorage, secondaryStorage);
        AppContextHolder.getInstance().init(context);
        SessionCache.cleanupStaleFiles(context, config);
        FileCache.setDirectory(ImageLoader.getCacheDir(context));
    }

    public static void flushStorage(PersistentStore primaryStorage, PersistentStore secondaryStorage) {
        // allowThreadDiskWrites returns the thread's previous policy while allowing disk writes;
        // the finally block restores it even if a flush throws, in which case the secondary flush
        // is skipped.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryStorage.getBackend().flush();
            secondaryStorage.getBackend().flush();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }


    /**
     * The variant is built from methodVariable and parametersJson, so the method name comes from
     * what that MethodVariant reports; enrollment follows runTest's rules with this class's store.
     */
    public RuntimeException runTestWithParams(ApptimizeTest instance, String methodVariable, String parametersJson) {
        return runTest(instance, new MethodVariant(methodVariable, parametersJson, false, null, null), methodVariable, store);
    }

    // First step of string decoding: a single-character string has its char xored with 0x65
    private static char[] prepare(String s) {
        // toCharArray returns a fresh array, so decode may overwrite it; arrays longer than one
        // char pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x65;
        }
        return chars;
    }

    // Second step of string decoding: xor every char with a key cycling over five values
    private static String decode(char[] chars) {
        // The key depends only on position: for example, index 7 gives 7 % 5 = 2 and so key 77.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }
}
