/*
 * Checks an experiment document built from one group, one config part, one top-level variant and
 * two tests. It covers lookup by test id, the collected results, items and records, and the
 * document's JSON form. It also checks how several visitors and filters walk the document, and how
 * SerializedAction.parse picks a document type from the blank key. build() fills the fields below,
 * so assertions can compare the document's contents with the very objects placed in it.
 */
package com.apptimize;

import static com.apptimize.TestDocs.attr;
import static com.apptimize.TestDocs.doc;
import static com.apptimize.TestDocs.group;
import static com.apptimize.TestDocs.rule;
import static com.apptimize.TestDocs.test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The experiment document, its walks and filters, and the stored-document dispatch. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentConfigTest {
    /**
     * The parts build() puts into the document, kept so later assertions can match them by
     * identity or equality; each build() call replaces them with fresh objects.
     */
    private ExperimentGroup grp;
    private ConfigPart part;
    private Variant top;
    private com.apptimize.Test t7, t8;

    /**
     * Builds a version-3 document with no top-level conditions. Its group has an attribute rule
     * (plan EQUALS pro) and a string variant with one record (view a), the top variant is an int
     * variant with one record (view b), and tests t7 and t8 name the variants color and size.
     */
    private ExperimentConfig build() throws Exception {
        grp = group("{id:7,name:'g',variants:[{name:'color',type:'string',value:'red',records:[{view:'a'}]}]}",
                attr("plan", Operator.EQUALS, "pro"));
        part = ConfigPart.fromJson(new JSONObject().put("kind", "part"), null);
        top = Variant.fromJson(new JSONObject("{name:'size',type:'int',value:2,records:[{view:'b'}]}"), null);
        t7 = test(7, "color");
        t8 = test(8, "size");
        return doc(3, Collections.<Condition>emptyList(), Arrays.asList(part), Arrays.asList(grp), Arrays.asList(top), Arrays.asList(t7, t8));
    }

    @Test
    public void documentIsWalked() throws Exception {
        // format 4 reads key "" as the int 4 and then as the names array: fromJson cannot succeed
        assertThrows(JSONException.class, () -> ExperimentConfig.fromJson(new JSONObject().put("", 4), null));
        ExperimentConfig doc = build();
        // findFirst hands back the test object itself, and null for an id that no test in the
        // document has.
        assertSame(t8, doc.findFirst(8));
        assertNull(doc.findFirst(99));
        assertEquals(Arrays.asList(t7, t8), doc.collectResults());
        // collectAll yields the group before the tests; neither the config part nor the top-level
        // variant is among the items.
        assertEquals(Arrays.<Item>asList(grp, t7, t8), doc.collectAll());
        // Records are gathered from the group's variant first and the top variant second, so view
        // a precedes view b.
        assertEquals(ExperimentRecord.fromJsonArray(new JSONArray("[{view:'a'},{view:'b'}]")), doc.getEntries());
        assertEquals(3, doc.getVersion());
        // build() passes no timestamp, so this is the seconds value TestDocs.doc gives every
        // document it builds.
        assertEquals(100, doc.getTimestampSeconds());
        JSONObject json = doc.toJson();
        assertEquals(3, json.getJSONObject("meta").getInt("version"));
        JSONArray tests = json.getJSONArray(""); // the last array written under the blank key
        assertEquals(8, tests.getJSONObject(1).getLong("testId"));
    }

    @Test
    public void filtersWalkTheDocument() throws Exception {
        ExperimentConfig doc = build();
        final List<Visitable> seen = new ArrayList<>();
        // The filter records every key and group it is offered; returning false for the group
        // keeps the walk out of its variant, so only the group and the top variant are recorded.
        doc.accept(new GatheringVisitor(new AcceptAllFilter() {
            @Override
            public boolean accept(ExperimentKey key) {
                seen.add(key);
                return true;
            }

            @Override
            public boolean accept(ExperimentGroup group) {
                seen.add(group);
                return false; // not into the group's variants
            }
        }));
        assertEquals(Arrays.<Visitable>asList(grp, top), seen);

        List<Object> collected = new ArrayList<>();
        // VariantCollector appends the group and both tests to the given list, in the same order
        // collectAll returns them.
        doc.accept(new GatheringVisitor(new VariantCollector(doc, collected)));
        assertEquals(Arrays.<Object>asList(grp, t7, t8), collected);

        // EitherFilter walks the nodes one of its visitors stops at
        final List<ConfigItem> items = new ArrayList<>();
        // The finder looks for test 7, so this visitor stops there, while the second visitor stops
        // nowhere.
        Visitor stopsAtT7 = new FirstMatchVisitor(new EventFinder(doc, 7, new java.util.concurrent.atomic.AtomicReference<Event>()));
        Visitor never = node -> false;
        // collect records each item and returns false so the walk goes on; the document and t7 are
        // collected and t8 is not.
        new EitherFilter(stopsAtT7, never) {
            @Override
            public boolean collect(ConfigItem item) {
                items.add(item);
                return false;
            }
        }.visit(doc);
        assertEquals(Arrays.<ConfigItem>asList(doc, t7), items);

        // A context with every source null, default settings and zero; the document's only rule is
        // an attribute rule, so accept returns false.
        Context2 ctx = new Context2(null, null, null, null, null, null, Defaults.DEFAULT, 0);
        assertFalse(doc.accept(new ItemCollector(ctx)));
        // with() swaps the group's whole condition list, so this key rule replaces the plan
        // attribute rule rather than joining it.
        with(grp, rule(Operator.EQUALS, new KeySource("missing"), "x"));
        assertTrue("a key rule without a URL template stops the walk", doc.accept(new ItemCollector(ctx)));
    }

    @Test
    public void parsePicksTheDocumentType() throws Exception {
        // A blank-key type of 3 selects VariantConfig, and its names and the single variant's
        // single record are read back. Type 5 raises ReportingException, and an absent blank key
        // makes the read itself throw JSONException.
        SerializedAction variants = SerializedAction.parse(new JSONObject("{'':3,names:['app'],variants:[{name:'v',records:[{k:1}]}]}"), null);
        assertTrue(variants instanceof VariantConfig);
        assertEquals(Collections.singletonList("app"), variants.getNames());
        assertEquals(1, variants.getEntries().size());
        assertThrows(ReportingException.class, () -> SerializedAction.parse(new JSONObject().put("", 5), null));
        assertThrows(JSONException.class, () -> SerializedAction.parse(new JSONObject(), null));
    }

    /**
     * Sets the group's conditions field through TestDocs.with, by field name.
     */
    private static void with(ExperimentGroup group, Condition condition) throws Exception {
        TestDocs.with(group, "conditions", Collections.singletonList(condition));
    }
}
