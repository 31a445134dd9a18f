/*
 * Holds one parsed experiment configuration in final fields and read-only lists, built by fromJson
 * from a JSON object and written back out by toJson. fromJson checks the format version, the name
 * and the name list, hands the same object to the meta and settings blocks, and builds optional
 * lists of parts, conditions, variants and tests; the private constructor copies each list into an
 * unmodifiable one. Queries such as findFirst, getEntries, collectResults and collectAll each
 * create a fresh result holder, give it to a helper wrapped in a visitor, and run that through
 * accept, which dispatches back via visitor.visit(this). The Target getters delegate to the meta
 * and settings blocks. JSON keys are looked up by index in a string table decoded once when the
 * class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends SerializedAction implements Target, Visitable
{
    private final int                    formatVersion;
    private final String                 name;
    private final int                    type;
    private final List<String>           optionalNames;
    private final List<String>           names;
    private final MetaBlock              meta;
    private final SettingsBlock          settings;
    private final List<ConfigPart>       parts;
    private final List<ExperimentGroup>  conditions;
    private final List<Variant>          variants;
    private final List<Test>             tests;
    /**
     * Decoded JSON key names, filled once by the static initializer; fromJson and toJson pick
     * entries by fixed index.
     */
    private static final String[]        strings;

    /**
     * Leaves every list, meta and settings null and the numbers at -1, so the list getters return
     * null, and getAllEntries, toJson and the getters that reach meta or settings throw
     * NullPointerException on such an instance.
     */
    public ExperimentConfig()
    {
        this.formatVersion = -1;
        this.name = null;
        this.type = -1;
        this.optionalNames = null;
        this.names = null;
        this.meta = null;
        this.settings = null;
        this.parts = null;
        this.conditions = null;
        this.variants = null;
        this.tests = null;
    }

    public List<Test> getTests()
    {
        return this.tests;
    }

    public List<ExperimentGroup> getConditions()
    {
        return this.conditions;
    }

    public Event findFirst(final long testId)
    {
        // The finder is given this holder to store its result; if nothing is stored, the method
        // returns null, which is the holder's initial value.
        final AtomicReference<Event> atomicReference = new AtomicReference<Event>();
        this.accept(new FirstMatchVisitor(new EventFinder(this, testId, atomicReference)));
        return atomicReference.get();
    }

    @Override
    public List<ExperimentRecord> getEntries()
    {
        // A new list is made for each call and filled by the gatherer while accept runs the
        // visitor; the caller gets a mutable ArrayList, not a view.
        final ArrayList<ExperimentRecord> list = new ArrayList<ExperimentRecord>();
        this.accept(new GatheringVisitor(new EntryGatherer(this, list)));
        return list;
    }

    public List<Variant> getVariants()
    {
        return this.variants;
    }

    public List<Event> collectResults()
    {
        final ArrayList<Event> list = new ArrayList<Event>();
        // Same gathering pattern as getEntries, with an EventGatherer adding events to the list.
        this.accept(new GatheringVisitor(new EventGatherer(this, list)));
        return list;
    }

    public List<Item> collectAll()
    {
        final ArrayList<Item> list = new ArrayList<Item>();
        this.accept(new GatheringVisitor(new VariantCollector(this, list)));
        return list;
    }

    @Override
    public boolean accept(final Visitor visitor) {
        // Double dispatch: the visitor decides what to do with this config, and its boolean goes
        // back to the caller unchanged, which EitherFilter depends on.
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getAllEntries()
    {
        // Joins the lists in a fixed order (parts, conditions, variants, then tests) into a new
        // list and returns a read-only view; trying to modify it throws
        // UnsupportedOperationException.
        final ArrayList<Visitable> list = new ArrayList<Visitable>();
        list.addAll(this.parts);
        list.addAll(this.conditions);
        list.addAll(this.variants);
        list.addAll(this.tests);
        return Collections.unmodifiableList(list);
    }

    private ExperimentConfig(final int formatVersion, final String name, final int type, final List<String> optionalNames, final List<String> names, final MetaBlock meta, final SettingsBlock settings, final List<ConfigPart> parts, final List<ExperimentGroup> conditions, final List<Variant> variants, final List<Test> tests) {
        super();
        this.formatVersion = formatVersion;
        this.name = name;
        this.type = type;
        // Each list is copied before it is wrapped, so later changes to the caller's lists cannot
        // reach this object and the getters can return the fields directly; a null argument throws
        // NullPointerException from the ArrayList copy constructor.
        this.optionalNames = Collections.unmodifiableList(new ArrayList<String>(optionalNames));
        this.names = Collections.unmodifiableList(new ArrayList<String>(names));
        this.meta = meta;
        this.settings = settings;
        this.parts = Collections.unmodifiableList(new ArrayList<ConfigPart>(parts));
        this.conditions = Collections.unmodifiableList(new ArrayList<ExperimentGroup>(conditions));
        this.variants = Collections.unmodifiableList(new ArrayList<Variant>(variants));
        this.tests = Collections.unmodifiableList(new ArrayList<Test>(tests));
    }

    public static ExperimentConfig fromJson(final JSONObject jsonObject, final ApptimizeConfig apptimizeConfig) throws JSONException, ReportingException {
        try {
            final boolean breakLoops = ExperimentKey.breakLoops;
            // getInt throws JSONException when the key is missing or not numeric, so the version
            // is required.
            final int formatVersion = jsonObject.getInt(ExperimentConfig.strings[18]);
            // only format 4 is accepted
            if (formatVersion != 4) {
                throw new ReportingException(ExperimentConfig.strings[15]);
            }
            final String name = jsonObject.getString(ExperimentConfig.strings[20]);
            // The name must be present and non-empty, otherwise a ReportingException stops
            // parsing.
            if (name == null || "".equals(name)) {
                throw new ReportingException(ExperimentConfig.strings[13]);
            }
            final int type = jsonObject.getInt(ExperimentConfig.strings[10]);

            final ArrayList<String> optionalNames = new ArrayList<String>();
            // optJSONArray returns null when the key is absent or not an array, which leaves the
            // optional names empty instead of failing.
            final JSONArray optionalArray = jsonObject.optJSONArray(ExperimentConfig.strings[11]);
            if (optionalArray != null) {
                int n = 0;
                while (n != optionalArray.length()) {
                    optionalNames.add(optionalArray.getString(n));
                    ++n;
                    if (breakLoops) {
                        TaggedRunnable.level = TaggedRunnable.level + 1;
                        break;
                    }
                }
            }

            final ArrayList<String> names = new ArrayList<String>();
            // Unlike the optional lists, this array is required: getJSONArray throws JSONException
            // if it is absent.
            final JSONArray namesArray = jsonObject.getJSONArray(ExperimentConfig.strings[16]);
            int n = 0;
            while (n != namesArray.length()) {
                final String entry = namesArray.getString(n);
                // Each entry must be a non-empty string, and one blank entry rejects the whole
                // config; for example ["a", ""] fails at index 1 after "a" was already added.
                if (entry == null || "".equals(entry)) {
                    throw new ReportingException(ExperimentConfig.strings[21]);
                }
                names.add(entry);
                ++n;
                if (breakLoops) {
                    break;
                }
            }
            // An empty array gets through the loop without error, so this check requires at least
            // one name; [] throws here.
            if (names.size() == 0) {
                throw new ReportingException(ExperimentConfig.strings[9]);
            }

            // Both blocks receive the whole top-level object, not a nested value, and the same
            // ApptimizeConfig as the lists below.
            final MetaBlock meta = MetaBlock.fromJson(jsonObject, apptimizeConfig);
            final SettingsBlock settings = SettingsBlock.fromJson(jsonObject, apptimizeConfig);

            final ArrayList<ConfigPart> parts = new ArrayList<ConfigPart>();
            // The four remaining lists follow one pattern: an absent array gives an empty list,
            // and every element must be a JSON object, because getJSONObject throws otherwise;
            // each element is parsed by its own type's fromJson.
            final JSONArray partsArray = jsonObject.optJSONArray(ExperimentConfig.strings[14]);
            if (partsArray != null) {
                int index = 0;
                while (index != partsArray.length()) {
                    parts.add(ConfigPart.fromJson(partsArray.getJSONObject(index), apptimizeConfig));
                    ++index;
                    if (breakLoops) {
                        break;
                    }
                }
            }

            final ArrayList<ExperimentGroup> conditions = new ArrayList<ExperimentGroup>();
            final JSONArray conditionsArray = jsonObject.optJSONArray(ExperimentConfig.strings[19]);
            if (conditionsArray != null) {
                int index = 0;
                while (index != conditionsArray.length()) {
                    conditions.add(ExperimentGroup.fromJson(conditionsArray.getJSONObject(index), apptimizeConfig));
                    ++index;
                    if (breakLoops) {
                        break;
                    }
                }
            }

            final ArrayList<Variant> variants = new ArrayList<Variant>();
            final JSONArray variantsArray = jsonObject.optJSONArray(ExperimentConfig.strings[17]);
            if (variantsArray != null) {
                int index = 0;
                while (index != variantsArray.length()) {
                    variants.add(Variant.fromJson(variantsArray.getJSONObject(index), apptimizeConfig));
                    ++index;
                    if (breakLoops) {
                        break;
                    }
                }
            }

            final ArrayList<Test> tests = new ArrayList<Test>();
            final JSONArray testsArray = jsonObject.optJSONArray(ExperimentConfig.strings[12]);
            if (testsArray != null) {
                int index = 0;
                while (index < testsArray.length()) {
                    tests.add(Test.fromJson(testsArray.getJSONObject(index), apptimizeConfig));
                    ++index;
                    if (breakLoops) {
                        break;
                    }
                }
            }

            return new ExperimentConfig(formatVersion, name, type, optionalNames, names, meta, settings, parts, conditions, variants, tests);
        } catch (Throwable thrown) {
            // Every failure, including JSONException and ReportingException from the helpers, is
            // rethrown as the same object without wrapping, so callers see the declared exception
            // types.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public JSONObject toJson() {
        try {
        final boolean breakLoops = ExperimentKey.breakLoops;
        // Keys come from table entries 0 to 8, while fromJson reads entries 9 to 21.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(ExperimentConfig.strings[1], this.formatVersion);
        jsonObject.put(ExperimentConfig.strings[7], this.name);
        jsonObject.put(ExperimentConfig.strings[8], this.type);
        // Optional names and the four object lists are written only when non-empty, so an empty
        // list leaves its key out entirely; the required names array is always written, even if
        // empty.
        if (!this.optionalNames.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            for (final String name : this.optionalNames) {
                jsonArray.put(name);
                if (breakLoops) {
                    break;
                }
            }
            jsonObject.put(ExperimentConfig.strings[5], jsonArray);
        }
        final JSONArray jsonArray2 = new JSONArray();
        for (final String name : this.names) {
            jsonArray2.put(name);
            if (breakLoops) {
                break;
            }
        }
        jsonObject.put(ExperimentConfig.strings[6], jsonArray2);
        // Meta and settings add their fields directly into this object, just as fromJson handed
        // them the top-level object.
        this.meta.writeTo(jsonObject);
        this.settings.writeTo(jsonObject);
        if (!this.parts.isEmpty()) {
            final JSONArray partsArray = new JSONArray();
            for (final ConfigPart part : this.parts) {
                partsArray.put(part.toJson());
                if (breakLoops) {
                    break;
                }
            }
            jsonObject.put(ExperimentConfig.strings[2], partsArray);
        }
        if (!this.conditions.isEmpty()) {
            final JSONArray groupsArray = new JSONArray();
            for (final ExperimentGroup group : this.conditions) {
                groupsArray.put(group.toJson());
                if (breakLoops) {
                    break;
                }
            }
            jsonObject.put(ExperimentConfig.strings[4], groupsArray);
        }
        if (!this.variants.isEmpty()) {
            final JSONArray variantsArray = new JSONArray();
            for (final Variant variant : this.variants) {
                variantsArray.put(variant.toJson());
                if (breakLoops) {
                    break;
                }
            }
            jsonObject.put(ExperimentConfig.strings[0], variantsArray);
        }
        if (!this.tests.isEmpty()) {
            final JSONArray testsArray = new JSONArray();
            for (final Test test : this.tests) {
                testsArray.put(test.toJson());
                if (breakLoops) {
                    break;
                }
            }
            jsonObject.put(ExperimentConfig.strings[3], testsArray);
        }
        return jsonObject;
        } catch (final JSONException e) {
            // A JSONException from put is rethrown unchanged through the same unchecked helper.
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public List<String> getNames() {
        return this.names;
    }

    /**
     * This getter and the ones below delegate to the meta or settings block, so they need an
     * instance built by fromJson.
     */
    @Override
    public List<Element> getMetaElements() {
        return this.meta.getElements();
    }

    @Override
    public List<Element> getSettingsElements() {
        return this.settings.getElements();
    }

    @Override
    public List<Condition> getTargetConditions() {
        return this.settings.getConditions();
    }

    @Override
    public Iterable<Condition> getExtraConditions() {
        return this.settings.getExtraConditions();
    }

    @Override
    public int getVersion() {
        return this.meta.getVersion();
    }

    @Override
    public int getTimestampSeconds() {
        return this.meta.getTimestampSeconds();
    }

    public Defaults getSessionConfig() {
        return this.settings.getSessionConfig();
    }

    public List<ConditionalRecord> getConditionalRecords() {
        return this.settings.getConditionalRecords();
    }

    /**
     * Because T is erased, the cast is not checked at runtime and the original Throwable, checked
     * or not, is thrown as it is; the RuntimeException return type lets callers write throw
     * rethrowUnchecked(...) so the compiler sees the branch end, though the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    // XORs each character with a repeating five-value key
    private static String decode(final String encoded) {
        // toCharArray gives a fresh array, so the input is not changed; XOR with the same key
        // restores a character, and the result is interned so equal strings share one instance.
        final char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int key;
            // The position mod 5 picks the key, so characters 0, 5 and 10 share one value,
            // characters 1, 6 and 11 the next, and so on.
            switch (n % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[n] = (char)(chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs once when the class is initialized, before any static method can read the table;
        // the order of the entries fixes the indices used above.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }
}
