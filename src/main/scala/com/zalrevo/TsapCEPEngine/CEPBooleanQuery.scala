/*
 * Filters and reshapes JSON events according to a rule map holding from, where, fields and as
 * entries. isFrom matches an event's family against a source name, and boolQuery evaluates a
 * nested and/or/not tree of text rules against the event seen as nested Scala maps. mapFields
 * projects chosen dotted paths into a new object, and mapAs stamps that object with a family and,
 * for alarms, rule metadata. Each function takes its settings as parameters instead of reading the
 * fields, so callers pass bfrom, bwhere, bfields and bas in themselves.
 */
package com.zalrevo.TsapCEPEngine

import org.json4s._

/**
 * Construction throws if any of from, where, fields or as is absent, or if where or fields is not
 * a map or list.
 */
class CEPBooleanQuery(b: Map[String, Any]) {
  val btype = "CEPBooleanQuery"
  val bfrom = b("from").toString
  val bwhere = b("where").asInstanceOf[Map[String, Any]]
  val bfields = b("fields").asInstanceOf[List[String]]
  /**
   * Upper-casing lets a rule say "alarm" or "Alarm" and still take the alarm branch of mapAs.
   */
  val bas = b("as").toString.toUpperCase

  /**
   * In a json4s merge the right side's scalar replaces the left's, so any family already in j is
   * overwritten by bas.
   */
  val mapAs = (j: JValue, bas: String, ruleBaseInfo: Map[String, String]) => {
    if (bas != "ALARM") {
      j merge JObject("family" -> JString(bas))
    } else {
      // Every listed key must be in ruleBaseInfo, or Map lookup throws.
      j merge
        JObject(
          "family" -> JString(bas),
          "category" -> JString(ruleBaseInfo("category")),
          "@alarm_rule" -> JString(ruleBaseInfo("title")),
          "@alarm_name" -> JString(ruleBaseInfo("title")),
          "@alarm_level" -> JString(ruleBaseInfo("level")),
          "@alarm_stage" -> JString(ruleBaseInfo("stage")),
          "@alarm_tag" -> JString(ruleBaseInfo("tag")),
          "@alarm_status" -> JString(ruleBaseInfo("status")),
          "@alarm_desc" -> JString(ruleBaseInfo("description")),
          "@alarm_reference" -> JString(ruleBaseInfo("reference")),
          "@alarm_author" -> JString(ruleBaseInfo("author"))
        )
    }
  }

  /**
   * The family value is compared by its string form, so a numeric family 5 matches a bfrom of "5".
   */
  val isFrom = (j: JValue, bfrom: String) => {
    (j \ "family").values.toString == bfrom
  }

  /**
   * Any exception raised while evaluating, such as a non-object event, a bad regex or a missing
   * range bound, makes the whole query false.
   */
  val boolQuery = (j: JValue, b: Map[String, Any]) => {
    // Looks up a dotted key path such as "a.b.c" in nested maps
    def getkey(m: Map[String, Any], ikey: String): Option[Any] = {
      var rtn: Map[String, Any] = m
      val keys = ikey.split("\\.")
      for ((i, n) <- keys.zipWithIndex) {
        if (rtn.contains(i)) {
          rtn(i) match {
            case j: Map[String, Any] => rtn = j
            case j: Any => {
              // A leaf is returned only if it is the path's last segment; a leaf found partway
              // down the path yields None.
              if (n == keys.length - 1) {
                return Some(j)
              } else {
                return None
              }
            }
          }
        } else {
          return None
        }
      }
      // Reached when the path ends on a nested map, so "a.b" where b is itself a map gives None.
      return None
    }
    // A longer string always counts as greater, so digit strings order numerically: "100" > "99"
    // holds on length alone; compareTo decides only between strings of equal length.
    def compareLengthFirst(a: String, b: String): Int = {
      if (a.length != b.length) a.length - b.length else a.compareTo(b)
    }
    // A rule is "key op" or "key op value"
    def stringMatch(j: Map[String, Any], r: String): Boolean = {
      // The limit of three keeps spaces inside the value, e.g. "msg contains hello world" compares
      // against "hello world"; a one-word rule is false.
      val rule = r.split("\\s+", 3)
      if (rule.length == 2) {
        val svalue = getkey(j, rule(0))
        // Operators are case-insensitive, so "EXISTS" and "Eq" also work.
        val rexp = rule(1).toLowerCase
        rexp match {
          case "exists" => svalue.isDefined
          case _ => false
        }
      } else if (rule.length == 3) {
        val rkey = rule(0)
        val rexp = rule(1).toLowerCase
        val rvalue = rule(2)
        getkey(j, rkey) match {
          case None => false
          case Some(v) => {
            // Every value is compared as a string, so a number 42 is tested as "42".
            val s = v.toString
            rexp match {
              case "=" => s == rvalue
              case "eq" => s == rvalue
              case "ieq" => s.toLowerCase == rvalue.toLowerCase
              case ">" => compareLengthFirst(s, rvalue) > 0
              case "<" => compareLengthFirst(s, rvalue) < 0
              case ">=" => compareLengthFirst(s, rvalue) >= 0
              case "<=" => compareLengthFirst(s, rvalue) <= 0
              case "!=" => s!= rvalue
              case "head" => s.startsWith(rvalue)
              case "ihead" => s.toLowerCase.startsWith(rvalue.toLowerCase)
              case "tail" => s.endsWith(rvalue)
              case "itail" => s.toLowerCase.endsWith(rvalue.toLowerCase)
              // Only ".", "*" and "?" are translated, e.g. "*.exe" becomes ".*\.exe", and matches
              // must cover the whole string, so "a.exe" matches and "a.exe.bak" does not.
              case "wildcard" => s.matches(rvalue.replace(".", "\\.").replace("*", ".*").replace("?", "."))
              case "iwildcard" => s.toLowerCase.matches(rvalue.toLowerCase.replace(".", "\\.").replace("*", ".*").replace("?", "."))
              case "contains" => s.contains(rvalue)
              case "icontains" => s.toLowerCase.contains(rvalue.toLowerCase)
              // String.matches anchors the pattern, so "err" does not match "error" while "err.*"
              // does.
              case "regex" => s.matches(rvalue)
              case "iregex" => s.toLowerCase.matches(rvalue.toLowerCase)
              case "range" => {
                val rv = rvalue.split("\\s+", 2)
                // The value is split at the first whitespace into low and high, e.g. "range 5 100"
                // accepts "50" but not "4" or "101", ordered as ">=" and "<=" are. Without a high
                // bound rv(1) throws, and the outer catch makes the query false.
                compareLengthFirst(s, rv(0)) >= 0 && compareLengthFirst(s, rv(1)) <= 0
              }
              // Both bounds are lower-cased along with the value before the length-first
              // comparison.
              case "irange" => {
                val rv = rvalue.toLowerCase.split("\\s+", 2)
                compareLengthFirst(s.toLowerCase, rv(0)) >= 0 && compareLengthFirst(s.toLowerCase, rv(1)) <= 0
              }
              case _ => false
            }
          }
        }
      } else {
        false
      }
    }
    def queryMatch(j: Map[String, Any], r: Map[String, Any]): Boolean = {
      // Only the first key found of and, or, not is used, in that order. An empty and-list is true
      // and an empty or-list is false, and a value that is not a list is false.
      if (r.contains("and")) {
        val subr = r("and")
        subr match {
          case lr: List[Any] => {
            for (sr <- lr) {
              sr match {
                case sm: String => {
                  if (!stringMatch(j, sm)) {
                    return false
                  }
                }
                // A list item that is not a map fails the cast here, and the outer catch turns the
                // whole query false.
                case mm: Any => {
                  if (!queryMatch(j, mm.asInstanceOf[Map[String, Any]])) {
                    return false
                  }
                }
              }
            }
          }
          case _ => return false
        }
        return true
      } else if (r.contains("or")) {
        val subr = r("or")
        subr match {
          case lr: List[Any] => {
            for (sr <- lr) {
              sr match {
                case sm: String => {
                  if (stringMatch(j, sm)) {
                    return true
                  }
                }
                case mm: Any => {
                  if (queryMatch(j, mm.asInstanceOf[Map[String, Any]])) {
                    return true
                  }
                }
              }
            }
          }
          case _ => return false
        }
        return false
      } else if (r.contains("not")) {
        // "not" is evaluated as the negation of an "and" over the same list
        return !queryMatch(j, (r + ("and" -> r("not"))) - "not")
      }
      // A rule map with none of the three keys, including an empty where, matches nothing.
      return false
    }

    try {
      queryMatch(j.values.asInstanceOf[Map[String, Any]], b)
    } catch {
      case e: Exception => false
    }
  }

  /**
   * Builds a fresh object from each fields entry in order, and a later entry writing the same key
   * replaces the earlier value. A non-object event makes the cast throw, and nothing here catches
   * it.
   */
  val mapFields: (JValue, List[String]) => JValue = (j: JValue, bfields: List[String]) => {
    // Same dotted-path lookup as in boolQuery: a path ending on a map, or one crossing a leaf,
    // gives None.
    def getkey(m: Map[String, Any], ikey: String): Option[Any] = {
      var rtn: Map[String, Any] = m
      val keys = ikey.split("\\.")
      for ((i, n) <- keys.zipWithIndex) {
        if (rtn.contains(i)) {
          rtn(i) match {
            case j: Map[String, Any] => rtn = j
            case j: Any => {
              if (n == keys.length - 1) {
                return Some(j)
              } else {
                return None
              }
            }
          }
        } else {
          return None
        }
      }
      None
    }
    var rtn = JObject()
    for (i <- bfields) {
      // "*" keeps the whole event under @raw and copies its @timestamp into all three time keys.
      if (i == "*") {
        rtn = rtn.merge(
          JObject(
            "@raw" -> j,
            "@timestamp" -> j \ "@timestamp",
            "@begin_time" -> j \ "@timestamp",
            "@end_time" -> j \ "@timestamp",
            "@ids" -> j \ "uuid",
            "@source" -> j \ "family"
          )
        )
      } else if (i.matches("(?i).+\\s+as\\s+.+")) {
        // Splits on the word "as" in any case, e.g. "a.b as c" reads path "a.b" into output key "c".
        val fields = i.split("(?i)\\s+as\\s+").map(_.trim)
        val jfield = getkey(j.values.asInstanceOf[Map[String, Any]], fields.head)
        jfield match {
          case None => rtn = rtn.merge(JObject(fields.last -> JNothing))
          // Found values are stored as strings, so a number 3 becomes "3"; a missing path stores
          // JNothing under its key.
          case Some(v) => rtn = rtn.merge(JObject(fields.last -> JString(v.toString)))
        }
      } else {
        val jfield = getkey(j.values.asInstanceOf[Map[String, Any]], i)
        jfield match {
          case None => rtn = rtn.merge(JObject(i -> JNothing))
          case Some(v) => rtn = rtn.merge(JObject(i -> JString(v.toString)))
        }
      }
    }
    rtn
  }
}
