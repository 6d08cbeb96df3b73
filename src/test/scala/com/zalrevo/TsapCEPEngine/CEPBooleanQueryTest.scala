/*
 * Checks how CEPBooleanQuery evaluates rule strings, nested conditions, field projection and alarm
 * tagging against one fixed parsed sshd event. The helper `holds` wraps a single rule in an "and"
 * list, so each assertion tests one operator in isolation. Later tests nest "and", "or" and "not"
 * maps and show that malformed conditions make the whole query false instead of throwing. The last
 * test checks what `mapFields` copies and renames, and what `mapAs` stamps on a result.
 */
package com.zalrevo.TsapCEPEngine

import org.json4s._
import org.json4s.native.JsonMethods._
import org.junit.Assert._
import org.junit.Test

class CEPBooleanQueryTest {
    /**
     * The where and fields given here are empty, because every condition is passed per call to
     * boolQuery and every field list to mapFields.
     */
    val query = new CEPBooleanQuery(Map("from" -> "sshd", "where" -> Map(), "fields" -> List(), "as" -> "alarm"))
    val event = parse("""{"family":"sshd","user":"Root","n":50,"msg":"disk a b full","host":{"name":"web-1.lan"}}""")
    def holds(rule: String): Boolean = query.boolQuery(event, Map("and" -> List(rule)))

    @Test def operatorsByKind(): Unit = {
        // equality
        assertTrue(holds("user = Root") && holds("user eq Root") && holds("user ieq ROOT") && holds("user != bob"))
        // Equality is case sensitive: "root" does not match the stored "Root", which is why only
        // ieq passes with "ROOT".
        assertFalse(holds("user = root") || holds("user != Root"))
        // ordering: length first, compareTo only between equal lengths
        assertTrue(holds("n > 9") && holds("n > 49") && holds("n < 100") && holds("n >= 50") && holds("n <= 50"))
        // "n > 50" fails because the lengths are equal and compareTo returns zero.
        assertFalse(holds("n > 100") || holds("n < 9") || holds("n >= 100") || holds("n <= 9") || holds("n > 50"))
        // prefix and suffix
        assertTrue(holds("user head Ro") && holds("user ihead ro") && holds("user tail ot") && holds("user itail OT"))
        assertFalse(holds("user head ro") || holds("user tail oo"))
        // wildcard matches the whole string, and its dot is literal
        assertTrue(holds("host.name wildcard web-?.*") && holds("host.name iwildcard WEB-*"))
        // "web-?" fails because the match must cover all of "web-1.lan"; "web.1.lan" fails because
        // its dots do not stand for the hyphen.
        assertFalse(holds("host.name wildcard web-?") || holds("host.name wildcard web.1.lan"))
        // contains keeps the spaces of its value
        assertTrue(holds("msg contains a b") && holds("msg icontains DISK"))
        assertFalse(holds("msg contains DISK"))
        // regex
        assertTrue(holds("user regex R.*t") && holds("user iregex root|admin"))
        assertFalse(holds("user regex R"))
        // range
        assertTrue(holds("n range 10 99") && holds("n range 5 100") && holds("user irange a zzzz"))
        assertFalse(holds("n range 51 99") || holds("n range 5 9"))
        // exists needs a leaf at the end of the path
        assertTrue(holds("host.name exists"))
        // "host" names an object, not a leaf, and "host.name.x" goes past the leaf, so both are
        // false.
        assertFalse(holds("host.port exists") || holds("host exists") || holds("host.name.x exists"))
        // An unknown operator, or a rule with no operator at all, evaluates to false.
        assertFalse(holds("user like Root") || holds("user"))
    }

    @Test def nestingAndErrorPaths(): Unit = {
        // The "or" holds through its second branch, an inner "and" whose "not" negates a false
        // rule.
        assertTrue(query.boolQuery(event, Map("or" -> List("user = bob",
            Map("and" -> List("n = 50", Map("not" -> List("user = bob"))))))))
        // "not" over two rules that both hold gives false.
        assertFalse(query.boolQuery(event, Map("not" -> List("user = Root", "n = 50"))))
        // A bare string where a list is expected gives false.
        assertFalse(query.boolQuery(event, Map("and" -> "user = Root")))
        // each of these throws inside, which makes the query false
        assertFalse(holds("n range 10"))
        assertFalse(query.boolQuery(JString("x"), Map("and" -> List())))
        // The condition list may not hold another list directly, and "all" is not a known
        // combinator key.
        assertFalse(query.boolQuery(event, Map("and" -> List(List("user = Root")))))
        assertFalse(query.boolQuery(event, Map("all" -> List("user = Root"))))
        // isFrom compares the event's family with the name given; the host sub-object has no
        // family, so the second check fails.
        assertTrue(query.isFrom(event, "sshd"))
        assertFalse(query.isFrom(event \ "host", "sshd"))
    }

    @Test def mapFieldsAndMapAs(): Unit = {
        val in = parse("""{"family":"sshd","uuid":"u1","@timestamp":"t0","hash":"h9","user":{"name":"root"}}""")
        // Mixes "*", a rename written with uppercase AS, a plain path, a rename written with
        // lowercase as, and a path that is not in the input.
        val out = query.mapFields(in, List("*", "user.name AS who", "hash", "user.id as id", "missing.path"))
        // "*" adds @raw holding the whole input, copies the timestamp into three keys, and takes
        // @ids from uuid and @source from family. Renames work in either case, and paths missing
        // from the input add no key.
        assertEquals("""{"@raw":""" + compact(render(in)) + ""","@timestamp":"t0","@begin_time":"t0",""" +
            """"@end_time":"t0","@ids":"u1","@source":"sshd","who":"root","hash":"h9"}""", compact(render(out)))
        // A rule with an empty rules list gives base info with no query stages.
        val info = new CEPRule("""{"title":"t","category":"c","rules":[]}""").ruleBaseinfo
        // For any other stage name, mapAs only adds a family field set to that name.
        assertEquals(JObject("a" -> JString("1"), "family" -> JString("STEP1")),
            query.mapAs(JObject("a" -> JString("1")), "STEP1", info))
        // Passing query.bas as the stage name marks the result as an alarm. The rule's category
        // and title are copied in, and the author it lacks reads as "None".
        val alarm = query.mapAs(JObject(), query.bas, info)
        assertEquals(List("ALARM", "c", "t", "None"),
            List("family", "category", "@alarm_name", "@alarm_author").map(k => (alarm \ k).values.toString))
    }
}
