/*
 * Checks that CEPRule splits rule JSON into base info and an ordered list of query stages, and
 * that it rejects JSON with no rules list.
 */
package com.zalrevo.TsapCEPEngine

import org.junit.Assert._
import org.junit.Test

class CEPRuleTest {

    @Test def readsBaseInfoAndQueryStagesInOrder(): Unit = {
        // The rules list mixes two query stages with "pattern" and "fa" entries.
        val rule = new CEPRule("""{"title":"t","level":"high","rules":[
            {"query":{"from":"a","where":{},"fields":[],"as":"x"}},{"pattern":{}},{"fa":{}},
            {"query":{"from":"b","where":{},"fields":[],"as":"alarm"}}]}""")
        assertEquals("high", rule.ruleBaseinfo("level"))
        // Keys missing from the rule read as the string "None".
        assertEquals("None", rule.ruleBaseinfo("author"))
        // Only the two query stages become objects, kept in file order; the pattern and fa entries
        // add nothing.
        assertEquals(List("a", "b"), rule.ruleObj.map(_.asInstanceOf[CEPBooleanQuery].bfrom))
    }

    @Test def ruleWithoutRulesListThrows(): Unit = {
        // Without a rules list the constructor fails with ClassCastException.
        assertThrows(classOf[ClassCastException], () => new CEPRule("""{"title":"t"}"""))
    }
}
