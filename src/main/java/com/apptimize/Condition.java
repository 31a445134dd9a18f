/*
 * Parses targeting conditions from JSON, writes them back out and evaluates them against a
 * Context2 with three-valued logic, where null means undetermined. fromJson picks at most one
 * value source from the JSON, maps the operator to a ValueType through operatorTypes, and parses
 * the operand into the shape that type needs. evaluate then branches on the same ValueType: it
 * resolves the actual value through the source and compares it by scalar, list, set or map rules,
 * or it recurses into child conditions, or it checks an attribute name. A separate path turns
 * key-sourced conditions into URLs by filling placeholders in configured templates and appending a
 * version query parameter. Log messages and JSON keys are read by index from the shared strings
 * table built in the static initialiser.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    static final String LOG_TAG;
    private static final Map<Operator, ValueType> operatorTypes;
    private static final Pattern versionPattern;
    /**
     * Passed down to child conditions and to RequiredKeyCondition during parsing.
     */
    private ApptimizeConfig config;
    /**
     * Derived from the operator by typeOf; selects both the operand's shape and the evaluation
     * path.
     */
    private ValueType valueType;
    /**
     * Supplies the actual value at evaluation time; stays null when the JSON names no source.
     */
    private ConditionSource valueSource;
    private Operator operator;
    /**
     * Operand: a List of child Conditions for COMPOUND, a List of String, Number or null for LIST,
     * a Set of String or null for SET, a Map for MAP, a String or Number for SCALAR and ATTRIBUTE,
     * or null when absent.
     */
    private Object value;
    /**
     * Decoded text table; each call site reads a fixed index, so the order of entries must not
     * change.
     */
    static final String[] strings;
    /**
     * Public and mutable; most loops in this class check it after each element and stop once it is
     * true.
     */
    public static boolean disabled;

    static {
        // Every entry is decoded once here and published through strings, so later code only
        // indexes the decoded table.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decodeString(encoded[index]);
        }
        strings = decoded;
        LOG_TAG = Condition.class.getSimpleName();
        // This table decides both which JSON key fromJson reads the operand from and which branch
        // evaluate takes; an operator missing here gets ValueType.INVALID from typeOf.
        operatorTypes = new HashMap<>();
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(Operator.MAP_MATCH, ValueType.MAP);
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_UNDETERMINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_DETERMINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_NOT_SET, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_SET, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_VALID, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_VALID, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_OPERATOR, ValueType.ATTRIBUTE);
        // Compiled once because compareVersions reuses it for every comparison.
        versionPattern = Pattern.compile(decodeString(""));
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decodeString(String encoded) {
        // Works on a char copy, so the input string is untouched; because XOR with the same key
        // undoes itself, applying this function twice returns the input. Interning makes equal
        // decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Private, so instances come only from fromJson; it stores the arguments without checking that
     * value fits valueType.
     */
    private Condition(ValueType valueType, ConditionSource valueSource, Operator operator, Object value, ApptimizeConfig config) {
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.operator = operator;
        this.value = value;
        this.config = config;
    }

    /**
     * Builds a Condition from one JSON object, recursing for compound children. Any failure,
     * including a JSONException from a missing key, leaves through sneakyThrow unchanged and
     * undeclared, so callers see the original exception type.
     */
    public static Condition fromJson(JSONObject json, ApptimizeConfig config) {
        try {
            // Each source key that is present overwrites the previous choice, but the count check
            // near the end rejects objects that carry more than one, so at most one source is ever
            // kept.
            ConditionSource valueSource = null;
            String constantValue = json.optString(strings[3], null);
            if (constantValue != null) {
                valueSource = new ConstantSource(constantValue);
            }
            String attributeName = json.optString(strings[5], null);
            if (attributeName != null) {
                valueSource = new AttributeSource(attributeName);
            }
            String propertyName = json.optString(strings[0], null);
            if (propertyName != null) {
                valueSource = new PropertySource(propertyName);
            }
            String requiredKey = json.optString(strings[12], null);
            if (requiredKey != null) {
                valueSource = new RequiredKeyCondition(requiredKey, config);
            }
            String key = json.optString(strings[2], null);
            if (key != null) {
                valueSource = new KeySource(key);
            }
            // The operator decides the operand shape; an operator with no entry in operatorTypes
            // gives ValueType.INVALID and falls to the last branch below.
            Operator operator = parseOperator(json.optString(strings[11]));
            ValueType type = typeOf(operator);
            Object value;
            if (type == ValueType.COMPOUND) {
                JSONArray array = json.optJSONArray(strings[1]);
                if (array == null) {
                    value = null;
                } else {
                    List<Condition> arrayList = new ArrayList<>();
                    // A child that fails to parse is stored as null instead of aborting the
                    // parent, so the list keeps its positions; evaluation later treats such a null
                    // as undetermined.
                    for (int index = 0; index != array.length(); index++) {
                        try {
                            arrayList.add(fromJson(array.getJSONObject(index), config));
                        } catch (Exception e) {
                            arrayList.add(null);
                        }
                        if (disabled) {
                            break;
                        }
                    }
                    // Wrapped read-only so the parsed operand cannot be changed through the list.
                    value = Collections.unmodifiableList(arrayList);
                }
            } else if (type == ValueType.LIST) {
                JSONArray array = json.optJSONArray(strings[13]);
                if (array == null) {
                    value = null;
                } else {
                    List<Object> arrayList = new ArrayList<>();
                    for (int index = 0; index != array.length(); index++) {
                        if (array.isNull(index)) {
                            arrayList.add(null);
                        } else {
                            Object element = array.get(index);
                            // Only strings and numbers are kept; any other JSON value, such as an
                            // object or a boolean, becomes a null entry, which
                            // evaluateListContains treats as undetermined.
                            if ((element instanceof String) || (element instanceof Number)) {
                                arrayList.add(array.get(index));
                            } else {
                                arrayList.add(null);
                            }
                        }
                        if (disabled) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableList(arrayList);
                }
            } else if (type == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray array = json.optJSONArray(strings[14]);
                if (array == null) {
                    value = null;
                } else {
                    Set<String> hashSet = new HashSet<>();
                    for (int index = 0; index != array.length(); index++) {
                        if (array.isNull(index)) {
                            hashSet.add(null);
                        } else {
                            Object element = array.get(index);
                            // Numbers are stored as their toString text so they can meet string
                            // members of the actual set; the number 7, for example, is stored as
                            // "7".
                            if (element instanceof String) {
                                hashSet.add((String) array.get(index));
                            } else if (element instanceof Number) {
                                hashSet.add(array.get(index).toString());
                            } else {
                                hashSet.add(null);
                            }
                        }
                        if (disabled) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableSet(hashSet);
                }
            } else if (type == ValueType.MAP && operator == Operator.MAP_MATCH) {
                JSONObject object = json.optJSONObject(strings[10]);
                if (object == null) {
                    value = null;
                } else {
                    value = Collections.unmodifiableMap(CommonUtils.filterByKeyType(JsonUtil.toMap(object), String.class));
                }
            } else if (type == ValueType.SCALAR || type == ValueType.ATTRIBUTE) {
                // The operand is kept only when it is a String or Number; a JSON boolean or object
                // becomes null. json.get throws JSONException when its key is absent, and that
                // exception propagates out of fromJson.
                if (json.isNull(strings[4])) {
                    value = null;
                } else {
                    value = json.get(strings[6]);
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // Reached for INVALID types; the raw value is kept as is, and evaluate later
                // returns null for such a condition.
                Logger.info(LOG_TAG, strings[9]);
                value = json.opt(strings[8]);
            }
            // Runs after the operand has been parsed, so a malformed operand can fail first; only
            // then are multiple source keys rejected.
            if (CommonUtils.countNonNull(constantValue, attributeName, propertyName, requiredKey, key) > 1) {
                throw new JSONException(strings[7]);
            }
            return new Condition(type, valueSource, operator, value, config);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Inverse of fromJson: writes the source, the operator name and the operand under a key chosen
     * by valueType; a null operand leaves only the source and operator in the output.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if (this.valueSource != null) {
                this.valueSource.writeTo(json);
            }
            json.put(strings[47], operatorName(this.operator));
            if (this.value == null) {
                return json;
            }
            if (this.valueType == ValueType.COMPOUND) {
                JSONArray jSONArray = new JSONArray();
                // Null children, which come from parse failures, are written as JSON null so
                // positions are preserved.
                for (Condition child : (List<Condition>) this.value) {
                    if (child == null) {
                        jSONArray.put(JSONObject.NULL);
                    } else {
                        jSONArray.put(child.toJson());
                    }
                    if (disabled) {
                        break;
                    }
                }
                json.put(strings[45], jSONArray);
                if (!disabled) {
                    return json;
                }
            }
            if (this.valueType == ValueType.LIST) {
                JSONArray jSONArray = new JSONArray();
                for (Object element : (List) this.value) {
                    jSONArray.put(element);
                    if (disabled) {
                        break;
                    }
                }
                json.put(strings[49], jSONArray);
                if (!disabled) {
                    return json;
                }
            }
            if (this.valueType == ValueType.SET) {
                JSONArray jSONArray = new JSONArray();
                for (Object element : (Set) this.value) {
                    jSONArray.put(element);
                    if (disabled) {
                        break;
                    }
                }
                json.put(strings[46], jSONArray);
                if (!disabled) {
                    return json;
                }
            }
            if (this.valueType == ValueType.MAP && this.operator == Operator.MAP_MATCH) {
                json.put(strings[48], new JSONObject((Map) this.value));
                if (!disabled) {
                    return json;
                }
            }
            // While disabled is false, only scalar, attribute and invalid operands reach this
            // generic key.
            json.put(strings[44], this.value);
            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Serialises the conditions in list order; a null element in the list throws
     * NullPointerException.
     */
    public static JSONArray toJsonArray(List<Condition> list) {
        JSONArray jSONArray = new JSONArray();
        for (Condition condition : list) {
            jSONArray.put(condition.toJson());
            if (disabled) {
                break;
            }
        }
        return jSONArray;
    }

    /**
     * Returns the serialised condition plus its resolved actual value, but only for SCALAR or LIST
     * conditions that have a source; all others return null, which toJsonArrayFor skips. Resolving
     * may call the source's onValueMissing, and a null result adds nothing, because org.json's put
     * removes a key given null.
     */
    public JSONObject toJsonFor(Context2 context) {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST || this.valueSource == null) {
            return null;
        }
        JSONObject json = toJson();
        try {
            json.put(strings[80], resolveValue(context));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return json;
    }

    /**
     * Keeps only conditions that evaluate to Boolean.TRUE; false and undetermined (null) results
     * are both left out.
     */
    public static Set<Condition> filterMatching(List<Condition> list, Context2 context) {
        Set<Condition> hashSet = new HashSet<>();
        for (Condition condition : list) {
            Boolean matches = condition.evaluate(context);
            if (matches != null && matches) {
                hashSet.add(condition);
            }
            if (disabled) {
                break;
            }
        }
        return hashSet;
    }

    /**
     * Complement of filterMatching over the same list, so it holds both the false and the
     * undetermined conditions; duplicate list entries collapse into one because the result is a
     * HashSet.
     */
    public static Set<Condition> excludeMatching(List<Condition> list, Context2 context) {
        Set<Condition> set = new HashSet<>(list);
        set.removeAll(filterMatching(list, context));
        return set;
    }

    /**
     * Collects toJsonFor output in iteration order and quietly skips conditions that are not
     * SCALAR or LIST or that lack a source.
     */
    public static JSONArray toJsonArrayFor(Collection<Condition> collection, Context2 context) {
        JSONArray jSONArray = new JSONArray();
        for (Condition condition : collection) {
            JSONObject jSONObject = condition.toJsonFor(context);
            if (jSONObject != null) {
                jSONArray.put(jSONObject);
            }
            if (disabled) {
                break;
            }
        }
        return jSONArray;
    }

    /**
     * Returns TRUE or FALSE when decided and null when undetermined, for example for an invalid
     * operator, a missing source, a missing actual value or a type mismatch. COMPOUND and
     * ATTRIBUTE conditions need no source, so they are handled before the source check.
     */
    public Boolean evaluate(Context2 context) {
        if (this.valueType == ValueType.INVALID) {
            Logger.info(LOG_TAG, strings[88]);
            return null;
        }
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST
                && this.valueType != ValueType.MAP && this.valueType != ValueType.SET) {
            if (this.valueType == ValueType.COMPOUND) {
                return evaluateListOperator(context);
            }
            if (this.valueType == ValueType.ATTRIBUTE) {
                return evaluateStringOperator(context.getResolver());
            }
            String content = strings[89] + this.valueType;
            Logger.severe(LOG_TAG, content);
            return null;
        }
        if (this.valueSource == null) {
            String content2 = strings[87];
            Logger.notice(LOG_TAG, content2);
            return null;
        }
        // The version flag is taken from the source before resolving; it only affects string
        // comparisons further down.
        boolean asVersion = this.valueSource.comparesAsVersion(context);
        Object actual = resolveValue(context);
        // An absent actual value makes every data condition undetermined rather than false.
        if (actual == null) {
            return null;
        }
        if (this.valueType == ValueType.SCALAR) {
            return evaluateScalar(actual, asVersion);
        }
        if (this.valueType == ValueType.LIST) {
            return evaluateListContains(actual, asVersion);
        }
        if (this.valueType == ValueType.SET) {
            return evaluateSetIntersects(actual);
        }
        // Only MAP can reach this point, because the check above admits just the four data types.
        return evaluateMapMatch(actual);
    }

    /**
     * Wrapper for SCALAR conditions; evaluate already returns on a null actual value, so the null
     * branch here is not reached from there.
     */
    private Boolean evaluateScalar(Object actual, boolean asVersion) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (actual != null) {
            return compareValues(actual, this.operator, this.value, asVersion);
        }
        String content = strings[35];
        Logger.info(LOG_TAG, content);
        return null;
    }

    /**
     * Coerces mixed types before comparing: a number against a numeric string compares as doubles,
     * so actual 3 and expected "3.0" both become 3.0 and EQUALS gives true. If parsing fails the
     * value stays a String and the type checks below return null, for example actual "abc" against
     * expected 5.
     */
    private static Boolean compareValues(Object actual, Operator operator, Object expected, boolean asVersion) {
        if (actual == null) {
            return null;
        }
        if ((actual instanceof Number) && (expected instanceof String)) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException unused) {
            }
        }
        if ((actual instanceof String) && (expected instanceof Number)) {
            try {
                actual = Double.valueOf((String) actual);
            } catch (NumberFormatException unused2) {
            }
        }
        if (actual instanceof String) {
            if (expected == null) {
                String content = strings[79];
                Logger.warn(LOG_TAG, content);
                return null;
            }
            if (!(expected instanceof String)) {
                String content2 = strings[72] + expected + strings[69] + expected.getClass() + strings[75];
                Logger.warn(LOG_TAG, content2);
                return null;
            }
            return compareStrings((String) actual, operator, (String) expected, asVersion);
        }
        if (actual instanceof Number) {
            if (expected == null) {
                String content3 = strings[78];
                Logger.warn(LOG_TAG, content3);
                return null;
            }
            if (!(expected instanceof Number)) {
                String content4 = strings[71] + expected + strings[73] + expected.getClass() + strings[76];
                Logger.warn(LOG_TAG, content4);
                return null;
            }
            return compareDoubles(((Number) actual).doubleValue(), operator, ((Number) expected).doubleValue());
        }
        // A Boolean actual value with no operand is the IS_TRUE case and returns the value itself;
        // otherwise a Boolean is compared only against one of two fixed string tokens, which map
        // to true and false.
        if ((actual instanceof Boolean) && expected == null && operator == Operator.IS_TRUE) {
            return (Boolean) actual;
        }
        if (!(actual instanceof Boolean)) {
            return null;
        }
        if (!(expected instanceof String)) {
            return null;
        }
        if (expected.equals(strings[74])) {
            expected = true;
        } else if (expected.equals(strings[77])) {
            expected = false;
        } else {
            Logger.warn(LOG_TAG, strings[70] + expected);
            return null;
        }
        return compareBooleans(((Boolean) actual).booleanValue(), operator, ((Boolean) expected).booleanValue());
    }

    /**
     * Only EQUALS is defined for booleans; every other operator is undetermined.
     */
    private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
        Logger.verbose(LOG_TAG, strings[39] + operatorName(operator) + strings[41] + actual + strings[40] + expected);
        if (operator != Operator.EQUALS) {
            String content = strings[38] + operator;
            Logger.warn(LOG_TAG, content);
            return null;
        }
        return actual == expected;
    }

    /**
     * Differences within the tolerance count as equal. Example: actual 1.000000001 and expected
     * 1.0 differ by about 1e-9, so EQUALS, GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL are true
     * while GREATER_THAN is false.
     */
    private static Boolean compareDoubles(double actual, Operator operator, double expected) {
        Logger.verbose(LOG_TAG, strings[32] + operatorName(operator) + strings[34] + actual + strings[33] + expected);
        double difference = actual - expected;
        // Tolerance for floating point comparisons
        double tolerance = 1.0E-8d;
        if (operator == Operator.EQUALS) {
            return Math.abs(difference) < tolerance;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(difference) > tolerance;
        }
        if (operator == Operator.GREATER_THAN) {
            return difference > tolerance;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return difference > -tolerance;
        }
        if (operator == Operator.LESS_THAN) {
            return difference < -tolerance;
        }
        if (operator != Operator.LESS_THAN_OR_EQUAL) {
            return null;
        }
        return difference < tolerance;
    }

    /**
     * Regex operators are tried first and ignore asVersion. Other operators use numeric version
     * order when asVersion is set; otherwise only EQUALS and NOT_EQUALS are supported, compared
     * case-insensitively, so "ABC" equals "abc" and GREATER_THAN on plain strings returns null.
     */
    private static Boolean compareStrings(String actual, Operator operator, String expected, boolean asVersion) {
        Logger.verbose(LOG_TAG, strings[25] + operatorName(operator) + strings[24] + actual + strings[26] + expected);
        if (operator == Operator.MATCHES) {
            return matchesRegex(actual, expected);
        }
        if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(actual, expected);
            return matches == null ? null : Boolean.valueOf(!matches.booleanValue());
        }
        if (asVersion) {
            try {
                if (operator == Operator.EQUALS) {
                    return Boolean.valueOf(compareVersions(actual, expected) == 0);
                }
                if (operator == Operator.NOT_EQUALS) {
                    return Boolean.valueOf(compareVersions(actual, expected) != 0);
                }
                if (operator == Operator.GREATER_THAN) {
                    return Boolean.valueOf(compareVersions(actual, expected) > 0);
                }
                if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return Boolean.valueOf(compareVersions(actual, expected) >= 0);
                }
                if (operator == Operator.LESS_THAN) {
                    return Boolean.valueOf(compareVersions(actual, expected) < 0);
                }
                if (operator != Operator.LESS_THAN_OR_EQUAL) {
                    return null;
                }
                return Boolean.valueOf(compareVersions(actual, expected) <= 0);
            } catch (NumberFormatException e) {
                Logger.logException(LOG_TAG, strings[23], e);
                return null;
            }
        }
        if (operator == Operator.EQUALS) {
            return Boolean.valueOf(actual.toLowerCase().equals(expected.toLowerCase()));
        }
        if (operator != Operator.NOT_EQUALS) {
            return null;
        }
        return Boolean.valueOf(!actual.toLowerCase().equals(expected.toLowerCase()));
    }

    /**
     * The whole text must match, not just a substring, because matches() is used; the pattern is
     * compiled case-insensitively on every call. An invalid pattern is logged and yields null,
     * which NOT_MATCHES also passes on as null.
     */
    private static Boolean matchesRegex(String text, String regex) {
        try {
            return Boolean.valueOf(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).matches());
        } catch (PatternSyntaxException unused) {
            String content = strings[15] + regex;
            Logger.error(LOG_TAG, content);
            return null;
        }
    }

    /**
     * Depth-first walk: compound nodes with an operand recurse into their non-null children. Every
     * other node, including a compound with a null operand, contributes the URL from
     * resolveAttribute when that URL is non-null and non-empty.
     */
    private void collectAttributeNames(Set<String> set, Context2 context) {
        if (this.value == null || this.valueType != ValueType.COMPOUND) {
            String url = resolveAttribute(context);
            if (url == null || "".compareTo(url) == 0) {
                return;
            }
            set.add(url);
            return;
        }
        for (Condition child : (List<Condition>) this.value) {
            if (child == null) {
                continue;
            }
            child.collectAttributeNames(set, context);
            if (disabled) {
                return;
            }
        }
    }

    /**
     * Only KeySource conditions produce a URL; all others return null. A key with no template in
     * the context's config raises ReportingException, rethrown undeclared through sneakyThrow, so
     * one bad key aborts the whole getAttributeNames walk.
     */
    private String resolveAttribute(Context2 context) {
        try {
            String template = null;
            if (!(this.valueSource instanceof KeySource)) {
                return null;
            }
            String key = ((KeySource) this.valueSource).name;
            if (key != null) {
                template = context.getConfig().getUrlTemplates().get(key);
            }
            if (template == null) {
                String error = strings[36];
                throw new ReportingException(error);
            }
            return buildUrl(template, context.getParameters(), context.getVersion());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills the template's placeholders, then appends the numeric version as a query parameter.
     * Returns null when some placeholder has no parameter value; a result that is not a valid URL
     * makes new URL throw MalformedURLException, which is rethrown unchanged.
     */
    public static String buildUrl(String template, Map<String, Object> parameters, int version) {
        try {
            String substituted = substitutePlaceholders(template, parameters);
            if (substituted == null) {
                return null;
            }
            String name = strings[58];
            String versionText = Integer.toString(version);
            URL queryParam = appendQuery(new URL(substituted), name, versionText);
            return queryParam.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces each placeholder, whose first capture group names a parameter, with the URL-encoded
     * parameter value. Returns null as soon as a named parameter is missing or null, even if
     * earlier placeholders were already replaced.
     */
    static String substitutePlaceholders(String template, Map<String, Object> parameters) {
        try {
            String result = template;
            Pattern pattern = Pattern.compile(strings[22]);
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                Object replacement = parameters.get(matcher.group(1));
                if (replacement == null) {
                    return null;
                }
                // URL encoding turns '$' and backslash into percent escapes, so replaceFirst
                // cannot read them as group references in the replacement text.
                String strEncode = URLEncoder.encode(replacement.toString(), strings[21]);
                result = matcher.replaceFirst(strEncode);
                // replaceFirst rewrites the first match in the whole string and leaves the matcher
                // on that match, so its start plus the inserted length is the index just past the
                // new text; starting the next search there keeps inserted values from being
                // scanned as placeholders.
                int regionStart = matcher.start(0) + strEncode.length();
                // Continue searching after the inserted value
                matcher = pattern.matcher(result);
                matcher.region(regionStart, result.length());
                if (disabled) {
                    break;
                }
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the suffix from the URL-encoded name and value, using the charset names from the
     * string table, appends it to the URL's full text and parses the result as a new URL.
     */
    static URL appendQuery(URL url, String name, String value) {
        try {
            String query = url.getQuery();
            String str3 = "";
            String query2 = (query != null && query.length() != 0) ? "" : "";
            String strEncode = query2 + URLEncoder.encode(name, strings[27]) + str3 + URLEncoder.encode(value, strings[28]);
            String string = url.toString();
            return new URL(string + strEncode);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the distinct URLs this condition tree would request, deduplicated by the HashSet;
     * the set is empty when no KeySource leaf resolves to a non-empty URL.
     */
    public Set<String> getAttributeNames(Context2 context) throws MalformedURLException, UnsupportedEncodingException, ReportingException {
        HashSet<String> hashSet = new HashSet<>();
        collectAttributeNames(hashSet, context);
        return hashSet;
    }

    /**
     * Compares two version strings part by part, where the parts are the successive matches of
     * versionPattern parsed as ints. A string that runs out of parts counts as 0 from then on, so
     * parts [1,2] and [1,2,0] compare equal, and parts compare as numbers, so [1,10] is greater
     * than [1,9]. Returns -1 or 1 at the first differing part, otherwise 0.
     */
    static int compareVersions(String version1, String version2) {
        Matcher matcher1 = versionPattern.matcher(version1);
        Matcher matcher2 = versionPattern.matcher(version2);
        boolean more1 = true;
        boolean more2 = true;
        while (more1 || more2) {
            int part1 = 0;
            more1 = matcher1.find();
            if (more1) {
                part1 = Integer.parseInt(matcher1.group());
            }
            int part2 = 0;
            more2 = matcher2.find();
            if (more2) {
                part2 = Integer.parseInt(matcher2.group());
            }
            if (part1 < part2) {
                return -1;
            }
            if (part1 > part2) {
                return 1;
            }
            if (disabled) {
                break;
            }
        }
        return 0;
    }

    /**
     * IN_LIST and NOT_IN_LIST share one membership scan. The result starts FALSE, a null or
     * incomparable entry turns it null, and a match sets TRUE and stops, so a match wins over
     * earlier unknowns. Example: actual "5" against [null, 5] first becomes null; then
     * "5".equals(5) fails, but compareValues parses "5" to 5.0 and matches, giving TRUE.
     * NOT_IN_LIST negates the result and keeps null as null.
     */
    private Boolean evaluateListContains(Object actual, boolean asVersion) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List list = (List) this.value;
        if (actual == null) {
            String content = strings[56];
            Logger.info(LOG_TAG, content);
            return null;
        }
        String content2 = strings[51] + operatorName(this.operator) + strings[55] + actual + strings[53] + list;
        Logger.verbose(LOG_TAG, content2);
        Boolean result = Boolean.FALSE;
        for (Object element : list) {
            if (element == null) {
                result = null;
                String content3 = strings[57] + actual + strings[54];
                Logger.verbose(LOG_TAG, content3);
                continue;
            }
            // Exact equality is tried first; when it fails, the coerced comparison below covers
            // cases such as a string against a number and strings that differ only in case.
            if (actual.equals(element)) {
                result = Boolean.TRUE;
                String content4 = strings[50] + actual + strings[52] + element;
                Logger.verbose(LOG_TAG, content4);
                if (!disabled) {
                    break;
                }
            }
            Boolean equal = compareValues(actual, Operator.EQUALS, element, asVersion);
            if (equal == null) {
                result = null;
                continue;
            }
            if (equal) {
                result = Boolean.TRUE;
                if (!disabled) {
                    break;
                }
            }
            if (disabled) {
                break;
            }
        }
        if (result == null) {
            return null;
        }
        if (this.operator == Operator.NOT_IN_LIST) {
            return !result;
        }
        return this.operator == Operator.IN_LIST ? result : null;
    }

    /**
     * The actual value must be a Set, or the cast throws ClassCastException. The result is true
     * when a copy of the operand set keeps at least one element after retainAll, and the operand
     * set itself is not changed. Operand members are strings, so an actual member such as the
     * number 7 does not meet "7".
     */
    private Boolean evaluateSetIntersects(Object actual) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        Set set = (Set) this.value;
        if (actual == null) {
            String content = strings[85];
            Logger.info(LOG_TAG, content);
            return null;
        }
        String content2 = strings[84] + operatorName(this.operator) + strings[86] + actual + strings[83] + set;
        Logger.verbose(LOG_TAG, content2);
        Set set2 = (Set) actual;
        HashSet hashSet = new HashSet(set);
        hashSet.retainAll(set2);
        return new Boolean(!hashSet.isEmpty());
    }

    /**
     * The actual value must be a List of Maps. It matches when any element, wrapped in an
     * AttributeSet, gets a matchCount of zero or more against the operand; an empty list gives
     * false and a null actual value gives null.
     */
    private Boolean evaluateMapMatch(Object actual) {
        if (this.valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (this.operator != Operator.MAP_MATCH) {
            String content = strings[19] + this.operator;
            Logger.notice(LOG_TAG, content);
            return null;
        }
        if (this.value == null) {
            return null;
        }
        Map map = (Map) this.value;
        List list = (List) actual;
        if (actual == null) {
            String content2 = strings[18];
            Logger.info(LOG_TAG, content2);
            return null;
        }
        String content3 = strings[20] + operatorName(this.operator) + strings[16] + actual + strings[17] + map;
        Logger.verbose(LOG_TAG, content3);
        AttributeSet expected = new AttributeSet(map);
        for (Map item : (List<Map>) list) {
            if (expected.matchCount(new AttributeSet(item), new MatchRules()) >= 0) {
                return true;
            }
            if (disabled) {
                break;
            }
        }
        return false;
    }

    /**
     * AND starts TRUE and OR starts FALSE. A null or undetermined child makes the running result
     * null, but scanning goes on, so a later deciding child still wins: for AND, [true, null,
     * false] gives FALSE while [true, null] gives null, and OR mirrors this with TRUE. An empty
     * operand list is undetermined.
     */
    private Boolean evaluateListOperator(Context2 context) {
        if (this.valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List list = (List) this.value;
        if (list.size() < 1) {
            String content = strings[60];
            Logger.debug(LOG_TAG, content);
            return null;
        }
        if (this.operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition child : (List<Condition>) list) {
                if (child == null) {
                    result = null;
                    continue;
                }
                Boolean childResult = child.evaluate(context);
                if (childResult == null) {
                    result = null;
                    continue;
                }
                if (!childResult) {
                    result = Boolean.FALSE;
                    if (!disabled) {
                        return result;
                    }
                }
                if (disabled) {
                    return result;
                }
            }
            return result;
        }
        if (this.operator == Operator.OR) {
            Boolean result = Boolean.FALSE;
            for (Condition child : (List<Condition>) list) {
                if (child == null) {
                    result = null;
                    continue;
                }
                Boolean childResult = child.evaluate(context);
                if (childResult == null) {
                    result = null;
                    continue;
                }
                if (childResult) {
                    result = Boolean.TRUE;
                    if (!disabled) {
                        return result;
                    }
                }
                if (disabled) {
                    return result;
                }
            }
            return result;
        }
        // NOT needs exactly one child and keeps an undetermined result as null.
        if (this.operator == Operator.NOT) {
            if (list.size() != 1) {
                String content2 = strings[59];
                Logger.severe(LOG_TAG, content2);
                return null;
            }
            Condition child = (Condition) list.get(0);
            if (child == null) {
                return null;
            }
            Boolean childResult = child.evaluate(context);
            if (childResult == null) {
                return null;
            }
            return !childResult;
        }
        // IS_DETERMINED and IS_UNDETERMINED also need exactly one child and always return a
        // definite Boolean; a null child and an undetermined child both count as undetermined.
        if (this.operator != Operator.IS_UNDETERMINED && this.operator != Operator.IS_DETERMINED) {
            return null;
        }
        if (list.size() != 1) {
            String content3 = strings[61] + operatorName(this.operator) + strings[62];
            Logger.severe(LOG_TAG, content3);
            return null;
        }
        Condition child = (Condition) list.get(0);
        if (child == null) {
            return this.operator == Operator.IS_UNDETERMINED;
        }
        Boolean childResult = child.evaluate(context);
        if (childResult == null) {
            return this.operator == Operator.IS_UNDETERMINED;
        }
        return this.operator != Operator.IS_UNDETERMINED;
    }

    /**
     * The operand here is an attribute name, or an operator name for the operator checks. A
     * missing or non-string operand makes the negative operators true and the positive ones false.
     */
    private Boolean evaluateStringOperator(AttributeResolver resolver) {
        if (this.value == null || !(this.value instanceof String)) {
            if (this.operator == Operator.IS_NOT_SET || this.operator == Operator.IS_NOT_VALID || this.operator == Operator.IS_NOT_OPERATOR) {
                return Boolean.TRUE;
            }
            if (this.operator == Operator.IS_SET || this.operator == Operator.IS_VALID || this.operator == Operator.IS_OPERATOR) {
                return Boolean.FALSE;
            }
            Logger.warn(LOG_TAG, strings[68] + operatorName(this.operator));
            return null;
        }
        if (this.operator == Operator.IS_NOT_SET) {
            // IS_SET resolves the attribute, so a name that can be resolved but whose value
            // resolves to null still counts as not set.
            return lookupValue((String) this.value, resolver) == null;
        }
        if (this.operator == Operator.IS_SET) {
            return lookupValue((String) this.value, resolver) != null;
        }
        if (this.operator == Operator.IS_VALID) {
            return isValid((String) this.value, resolver);
        }
        if (this.operator == Operator.IS_NOT_VALID) {
            return !isValid((String) this.value, resolver);
        }
        if (this.operator == Operator.IS_OPERATOR) {
            // parseOperator also logs a notice whenever the name is unknown.
            return parseOperator((String) this.value) != Operator.UNKNOWN;
        }
        if (this.operator == Operator.IS_NOT_OPERATOR) {
            return parseOperator((String) this.value) == Operator.UNKNOWN;
        }
        Logger.warn(LOG_TAG, strings[67] + operatorName(this.operator));
        return null;
    }

    /**
     * Only the four data types have an actual value, and for them valueSource must be non-null,
     * which evaluate and toJsonFor check first. A missing value is reported to the source through
     * onValueMissing before null is returned.
     */
    private Object resolveValue(Context2 context) {
        if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            Object resolved = this.valueSource.getValue(context);
            if (resolved == null) {
                this.valueSource.onValueMissing();
            }
            return resolved;
        }
        throw new IllegalStateException(strings[37]);
    }

    /**
     * Checks canResolve first, so unknown names never reach resolve. A RuntimeException from
     * resolve is logged and turned into null, so callers cannot tell a failure from an unset
     * value.
     */
    static Object lookupValue(String key, AttributeResolver resolver) {
        if (!isValid(key, resolver)) {
            return null;
        }
        try {
            Object resolved = resolver.resolve(key);
            if (resolved == null) {
                String content = strings[29] + key;
                Logger.debug(LOG_TAG, content);
            }
            return resolved;
        } catch (RuntimeException e) {
            Logger.logException(LOG_TAG, strings[31] + key, e);
            String content2 = strings[30] + key;
            Logger.debug(LOG_TAG, content2);
            return null;
        }
    }

    private static boolean isValid(String key, AttributeResolver resolver) {
        boolean resolvable = resolver.canResolve(key);
        if (!resolvable) {
            Logger.debug(LOG_TAG, strings[43] + key + strings[42]);
        }
        return resolvable;
    }

    /**
     * Delegates to Operator.fromString and only adds a notice log for unknown names; it never
     * throws on an unknown name.
     */
    static Operator parseOperator(String name) {
        Operator operator = Operator.fromString(name);
        if (operator == Operator.UNKNOWN) {
            String content = strings[65] + name + strings[66];
            Logger.notice(LOG_TAG, content);
        }
        return operator;
    }

    /**
     * Logs a warning for UNKNOWN but still returns its toString; a null operator throws
     * NullPointerException.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            String content = strings[81] + operator + strings[82];
            Logger.warn(LOG_TAG, content);
        }
        return operator.toString();
    }

    /**
     * Any operator absent from operatorTypes, such as UNKNOWN, maps to INVALID with a warning.
     */
    static ValueType typeOf(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        String content = strings[64] + operator + strings[63];
        Logger.warn(LOG_TAG, content);
        return ValueType.INVALID;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site and the cast is erased, so the
        // original throwable is rethrown unchanged; the RuntimeException return type only lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
