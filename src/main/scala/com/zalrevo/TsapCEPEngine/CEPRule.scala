/*
 * Parses a JSON rule string with json4s, exposes its descriptive fields as a string-to-string map,
 * and converts the entries of its "rules" array, in order, into rule objects held in ruleObj.
 */
package com.zalrevo.TsapCEPEngine

import org.json4s._
import org.json4s.native.JsonMethods._

class CEPRule(ruleStr: String){

    val rule=parse(ruleStr)

    val ruleBaseinfo=Map[String,String](
        "title"->(rule \ "title").values.toString,
        "level"->(rule \ "level").values.toString,
        "stage"->(rule \ "stage").values.toString,
        "category"->(rule \ "category").values.toString,
        "tag"->(rule \ "tag").values.toString,
        "status"->(rule \ "status").values.toString,
        "description"->(rule \ "description").values.toString,
        "reference"->(rule \ "reference").values.toString,
        "author"->(rule \ "author").values.toString
    )

    /**
     * The cast requires "rules" to be a JSON array, and values turns each entry into plain Scala
     * maps and lists for the matching below.
     */
    val ruleRaw=(rule \ "rules").asInstanceOf[JArray].values
    val ruleObj= {
        var rules=List[Any]()
        for(i<-ruleRaw){
            // each entry is a single-key map naming the rule kind; only "query" is built so far
            i.asInstanceOf[Map[String,Any]].keys.head match {
                case "query" =>
                    // The map under the "query" key becomes a CEPBooleanQuery, so ruleObj keeps
                    // the query entries in file order.
                    rules:+=new CEPBooleanQuery (i.asInstanceOf[Map[String,Map[String,Any]]]("query"))
                case "pattern" =>
                case "fa" =>
                case _ =>
            }
        }

        rules
    }

}
