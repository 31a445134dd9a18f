/*
 * Tests for Condition, the targeting rule tree. A leaf rule compares the value from a source (an
 * attribute key, a constant or none) with an operand using an Operator. It yields TRUE, FALSE or
 * null for undetermined, and compound rules combine children in three-valued logic. Most cases
 * evaluate against the fixed Context2 below, one reads a snapshot of the SDK store, and the last
 * checks JSON output and attribute-name collection.
 */
package com.apptimize;

import static com.apptimize.TestDocs.all;
import static com.apptimize.TestDocs.attr;
import static com.apptimize.TestDocs.map;
import static com.apptimize.TestDocs.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting rules evaluated against the attributes of an evaluation context. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    /**
     * Short names for the expected results; null stands for undetermined throughout.
     */
    private static final Boolean T = Boolean.TRUE, F = Boolean.FALSE;

    /**
     * The first map holds a string, an int, a numeric string, a boolean, a null value and a list
     * of maps; flag and grp, which attr also reads, come from the fourth and sixth arguments.
     */
    private final Context2 ctx = new Context2(
            map("plan", "pro", "age", 30, "score", "7.5", "beta", true, "gone", null,
                    "orders", Arrays.asList(map("sku", "a", "n", 1), map("sku", "b"))),
            null, map("os", "android"), Collections.singletonMap("flag", true), null,
            Collections.singletonMap("grp", new HashSet<>(Arrays.asList("a", "b"))), null, 3);

    @Test
    public void rulesFromJsonAndAgainstTheStoreAttributes() throws Exception {
        // A "" key names every value source at once: the rule is refused.
        assertThrows(JSONException.class, () -> Condition.fromJson(new JSONObject().put("", "pro"), null));
        // An empty JSON object parses to an UNKNOWN rule, which is undetermined and writes UNKNOWN
        // back under the blank key.
        Condition unknown = Condition.fromJson(new JSONObject(), null);
        assertNull(unknown.evaluate(ctx));
        assertEquals("UNKNOWN", unknown.toJson().get(""));

        try (TestSdk sdk = new TestSdk()) {
            // The stored value differs in case from the operand "pro" used below.
            sdk.api.setAttribute(EventNames.CUSTOM, "plan", "Pro");
            Context2 context = sdk.store().buildSnapshot();
            Condition match = attr("plan", Operator.EQUALS, "pro");
            Condition miss = attr("plan", Operator.EQUALS, "free");
            Condition open = attr("absent", Operator.EQUALS, "x");
            // String equality ignores case, so the stored "Pro" matches "pro".
            assertEquals(T, match.evaluate(context));
            assertEquals(F, miss.evaluate(context));
            // A key with no attribute gives null, not FALSE.
            assertNull(open.evaluate(context));
            List<Condition> rules = Arrays.asList(match, miss, open);
            // filterMatching keeps only TRUE results, while excludeMatching keeps both the FALSE
            // and the undetermined rule.
            assertEquals(Collections.singleton(match), Condition.filterMatching(rules, context));
            assertEquals(new HashSet<>(Arrays.asList(miss, open)), Condition.excludeMatching(rules, context));
            assertEquals("pro", match.toJson().get(""));
            // toJson writes the rule's operand, while toJsonFor writes the value the context holds
            // for the attribute.
            assertEquals("Pro", match.toJsonFor(context).get(""));
        }
    }

    @Test
    public void numbersAndTypeMismatches() throws Exception {
        // Numbers compare as numbers: 30.000000001 counts as equal to the stored int 30, and the
        // string "30" is read as 30.
        assertEquals(T, attr("age", Operator.EQUALS, 30.000000001).evaluate(ctx));
        assertEquals(T, attr("age", Operator.EQUALS, "30").evaluate(ctx));
        assertEquals(F, attr("age", Operator.NOT_EQUALS, 30).evaluate(ctx));
        assertEquals(T, attr("age", Operator.GREATER_THAN, 29.5).evaluate(ctx));
        // GREATER_THAN is strict, so 30 > 30 is FALSE, while both >= and <= hold at 30.
        assertEquals(F, attr("age", Operator.GREATER_THAN, 30).evaluate(ctx));
        assertEquals(T, attr("age", Operator.GREATER_THAN_OR_EQUAL, 30).evaluate(ctx));
        assertEquals(T, attr("age", Operator.LESS_THAN_OR_EQUAL, 30).evaluate(ctx));
        // The stored string "7.5" is read as a number to compare with 7.
        assertEquals(T, attr("score", Operator.GREATER_THAN, 7).evaluate(ctx));
        // mismatched types and operators that do not apply are undetermined
        assertNull(attr("age", Operator.EQUALS, "thirty").evaluate(ctx));
        // Ordering a non-numeric string against a number is undetermined, as are MATCHES on a
        // number and a key whose value is null.
        assertNull(attr("plan", Operator.LESS_THAN, 3).evaluate(ctx));
        assertNull(attr("age", Operator.MATCHES, 30).evaluate(ctx));
        assertNull(attr("gone", Operator.EQUALS, 1).evaluate(ctx));
        // A rule with no value source has nothing to compare and is undetermined.
        assertNull(rule(Operator.EQUALS, null, 1).evaluate(ctx));
        // A ConstantSource supplies its own value, and "5" then equals 5 as a number.
        assertEquals(T, rule(Operator.EQUALS, new ConstantSource("5"), 5).evaluate(ctx));
    }

    @Test
    public void stringsAndBooleans() throws Exception {
        assertEquals(T, attr("plan", Operator.EQUALS, "PRO").evaluate(ctx));
        assertEquals(F, attr("plan", Operator.NOT_EQUALS, "pro").evaluate(ctx));
        // MATCHES ignores case, so "P.O" matches "pro"; a pattern that does not compile, such as
        // "(", is undetermined rather than an error.
        assertEquals(T, attr("plan", Operator.MATCHES, "P.O").evaluate(ctx));
        assertEquals(T, attr("plan", Operator.NOT_MATCHES, "x.*").evaluate(ctx));
        assertNull(attr("plan", Operator.MATCHES, "(").evaluate(ctx));
        // Ordering operators on two strings are undetermined.
        assertNull(attr("plan", Operator.GREATER_THAN, "a").evaluate(ctx));
        // IS_TRUE needs no operand.
        assertEquals(T, attr("flag", Operator.IS_TRUE, null).evaluate(ctx));
        // the (blank) true token
        assertEquals(T, attr("beta", Operator.EQUALS, "").evaluate(ctx));
        // NOT_EQUALS with the blank token is undetermined, and so is EQUALS against "maybe".
        assertNull(attr("beta", Operator.NOT_EQUALS, "").evaluate(ctx));
        assertNull(attr("beta", Operator.EQUALS, "maybe").evaluate(ctx));
    }

    @Test
    public void listsSetsAndMaps() throws Exception {
        assertEquals(T, attr("plan", Operator.IN_LIST, Arrays.asList("x", "pro")).evaluate(ctx));
        assertEquals(F, attr("plan", Operator.IN_LIST, Arrays.asList("x")).evaluate(ctx));
        // A list mixing a string with a number is undetermined for a string attribute.
        assertNull(attr("plan", Operator.IN_LIST, Arrays.asList("x", 2)).evaluate(ctx));
        assertEquals(T, attr("plan", Operator.NOT_IN_LIST, Arrays.asList("x")).evaluate(ctx));
        // The int 30 is found as "30.0", so list members are compared as numbers.
        assertEquals(T, attr("age", Operator.IN_LIST, Arrays.asList("30.0")).evaluate(ctx));
        // A null member does not stop a later match (here "PRO", matched without regard to case),
        // but a null with no match leaves the result undetermined.
        assertEquals(T, attr("plan", Operator.IN_LIST, Arrays.asList(null, "PRO")).evaluate(ctx));
        assertNull(attr("plan", Operator.IN_LIST, Arrays.asList(null, "x")).evaluate(ctx));
        // A null list is undetermined.
        assertNull(attr("plan", Operator.NOT_IN_LIST, null).evaluate(ctx));
        // INTERSECTS is TRUE when the two sets share a member, here "b".
        assertEquals(T, attr("grp", Operator.INTERSECTS, new HashSet<>(Arrays.asList("b", "z"))).evaluate(ctx));
        assertEquals(F, attr("grp", Operator.INTERSECTS, Collections.singleton("z")).evaluate(ctx));
        // MAP_MATCH is TRUE when a map in the list agrees with the operand's entries, with 1.0
        // equal to the stored 1; a missing attribute is undetermined.
        assertEquals(T, attr("orders", Operator.MAP_MATCH, map("sku", "a", "n", 1.0)).evaluate(ctx));
        assertEquals(F, attr("orders", Operator.MAP_MATCH, map("sku", "c")).evaluate(ctx));
        assertNull(attr("none", Operator.MAP_MATCH, map("sku", "a")).evaluate(ctx));
    }

    @Test
    public void compoundAndAttributeForms() throws Exception {
        // t is TRUE, f is FALSE and u is undetermined, for the three-valued checks below.
        Condition t = attr("plan", Operator.EQUALS, "pro"), f = attr("plan", Operator.EQUALS, "x"), u = attr("none", Operator.EQUALS, "x");
        assertEquals(T, all(Operator.AND, t, t).evaluate(ctx));
        // AND gives FALSE if any child is FALSE, even after an undetermined one; otherwise an
        // undetermined child makes it null.
        assertNull(all(Operator.AND, t, u).evaluate(ctx));
        assertEquals(F, all(Operator.AND, u, f).evaluate(ctx));
        // OR gives TRUE if any child is TRUE; otherwise an undetermined child makes it null.
        assertNull(all(Operator.OR, f, u).evaluate(ctx));
        assertEquals(T, all(Operator.OR, u, t).evaluate(ctx));
        assertEquals(F, all(Operator.NOT, t).evaluate(ctx));
        assertNull(all(Operator.NOT, u).evaluate(ctx));
        // NOT with two children is undetermined, and so is AND with none.
        assertNull(all(Operator.NOT, t, t).evaluate(ctx));
        assertNull(all(Operator.AND).evaluate(ctx));
        // IS_UNDETERMINED and IS_DETERMINED turn a child's null into a definite answer.
        assertEquals(T, all(Operator.IS_UNDETERMINED, u).evaluate(ctx));
        assertEquals(F, all(Operator.IS_DETERMINED, u).evaluate(ctx));
        // These operators take the attribute name as the operand and have no value source. IS_SET
        // is FALSE for "gone", whose value is null, and for a null name. IS_VALID is TRUE for
        // "gone", and IS_NOT_VALID is FALSE for grp.
        assertEquals(T, rule(Operator.IS_SET, null, "plan").evaluate(ctx));
        assertEquals(T, rule(Operator.IS_NOT_SET, null, "none").evaluate(ctx));
        assertEquals(F, rule(Operator.IS_SET, null, "gone").evaluate(ctx));
        assertEquals(T, rule(Operator.IS_VALID, null, "gone").evaluate(ctx));
        assertEquals(F, rule(Operator.IS_NOT_VALID, null, "grp").evaluate(ctx));
        // IS_OPERATOR and IS_NOT_OPERATOR test the operand against operator names: "intersects" is
        // one, "bogus" is not.
        assertEquals(T, rule(Operator.IS_OPERATOR, null, "intersects").evaluate(ctx));
        assertEquals(T, rule(Operator.IS_NOT_OPERATOR, null, "bogus").evaluate(ctx));
        assertEquals(F, rule(Operator.IS_SET, null, null).evaluate(ctx));
        assertNull(rule(Operator.UNKNOWN, null, "x").evaluate(ctx));
    }

    @Test
    public void contextJsonAndUrlNames() throws Exception {
        Condition and = all(Operator.AND, attr("plan", Operator.EQUALS, "pro"), attr("age", Operator.IN_LIST, Arrays.asList(30)));
        // toJsonFor on this compound rule gives null. toJsonArrayFor leaves out rules with a null
        // result, so entry 0 is the age rule carrying the context's value 30.
        assertNull(and.toJsonFor(ctx));
        assertEquals(30, Condition.toJsonArrayFor(Arrays.asList(and, attr("age", Operator.IN_LIST, Arrays.asList(1))), ctx)
                .getJSONObject(0).get(""));
        // toJson of the compound rule writes its two children as an array under the blank key.
        assertEquals(2, and.toJson().getJSONArray("").length());
        // No attribute names come back for this compound rule in this context.
        assertTrue(and.getAttributeNames(ctx).isEmpty());
        assertTrue(all(Operator.AND, null, and).getAttributeNames(ctx).isEmpty()); // a child that failed to parse is passed over
        // A rule with no value source is left out of the array, leaving it empty.
        assertEquals(0, Condition.toJsonArrayFor(Arrays.asList(rule(Operator.EQUALS, null, 1)), ctx).length()); // no value source
        // With a session set to Defaults.DEFAULT, resolving a KeySource's attribute name throws
        // ReportingException.
        Context2 withTemplates = ctx.withSession(Defaults.DEFAULT);
        assertThrows(ReportingException.class, () -> rule(Operator.EQUALS, new KeySource("k"), "x").getAttributeNames(withTemplates));
    }
}
