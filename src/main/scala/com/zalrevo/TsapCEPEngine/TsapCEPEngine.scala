/*
 * Runs a Flink streaming job that reads strings from Kafka topics, parses them as JSON and drops
 * any that fail, then passes them through the rule's queries and writes the surviving events as
 * compact JSON to one output topic. The rule comes from a YAML file that is converted to JSON
 * before CEPRule parses it.
 */
package com.zalrevo.TsapCEPEngine

import java.util

import org.apache.flink.api.common.restartstrategy.RestartStrategies
import org.apache.flink.api.common.serialization.SimpleStringSchema
import org.apache.flink.api.java.utils.ParameterTool
import org.apache.flink.streaming.api.scala._
import org.apache.flink.streaming.connectors.kafka.{FlinkKafkaConsumer011, FlinkKafkaProducer011}
import org.json.JSONObject
import org.json4s._
import org.json4s.native.JsonMethods._
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConversions._
import scala.io.Source

object TsapCEPEngine {
    /**
     * Each boolean query appends its own filters and maps to the stream in rule order, so a later
     * query only sees events that earlier queries passed and reshaped.
     */
    def fire(in:DataStream[JValue],rule:CEPRule):DataStream[JValue]={
        val ruleBaseInfo=rule.ruleBaseinfo
        val rulesObj=rule.ruleObj
        var out=in

        for(rule<-rulesObj){
            rule match {
                case query:CEPBooleanQuery =>
                    val bfrom=query.bfrom
                    val bwhere=query.bwhere
                    val bfields=query.bfields
                    val bas=query.bas
                    val mapAs=query.mapAs
                    val isFrom=query.isFrom
                    val mapFields=query.mapFields
                    val boolQuery=query.boolQuery
                    // An event goes on only if isFrom accepts it for bfrom and boolQuery for
                    // bwhere; mapFields and mapAs then reshape it, and mapAs also receives the
                    // rule's base info.
                    out=out.filter(i=>isFrom(i,bfrom))
                        .filter(i=>boolQuery(i,bwhere))
                        .map(i=>mapFields(i,bfields))
                        .map(i=>mapAs(i,bas,ruleBaseInfo))
                case "condition" =>
                case "pattern" =>
                case "fa" =>
                case _ =>
            }
        }

        // Only events whose top-level family equals the JSON string "ALARM" leave fire;
        // {"family":"ALARM"} passes, while a missing or different family is dropped.
        out.filter(i=>i \ "family" == JString("ALARM"))
    }

    def main(args: Array[String]): Unit = {
        val params: ParameterTool = ParameterTool.fromArgs(args)
        // This checks only the count of parameters; getRequired below throws if a required name is
        // absent.
        if (params.getNumberOfParameters < 4) {
            println("Missing parameters!\n" +
                "Usage: --rule.path <rule file path>" +
                " --kafka.brokers <kafka brokers>" +
                " --kafka.input.topics <kafka input topics>" +
                " --kafka.output.topics <kafka output topics> ")
            return
        }

        val rulePath=params.getRequired("rule.path")
        val kafkaBrokers=params.getRequired("kafka.brokers")
        // A value such as "a, b" becomes the Java list [a, b] that the Kafka consumer takes.
        val kafkaInputTopics=seqAsJavaList(params.getRequired("kafka.input.topics").split(",").map(_.trim).toList)
        val kafkaOutputTopic=params.getRequired("kafka.output.topics")

        val ruleSource=Source.fromFile(rulePath)
        // The finally closes the file even if reading it throws.
        val ruleRawYaml=try ruleSource.mkString finally ruleSource.close()
        // Re-serializing the YAML map with org.json gives the JSON text that CEPRule parses with
        // json4s.
        val ruleJavaMap=new Yaml().load(ruleRawYaml).asInstanceOf[util.Map[String,Any]]
        val ruleRawJson = new JSONObject(ruleJavaMap).toString

        println("====== Rule Init ======\n"+ruleRawYaml+"\n====== Rule End ======\n")

        val cepRule=new CEPRule(ruleRawJson)
        val appName=s"CEP Rule <${cepRule.ruleBaseinfo("title")}>"
        println(s"${appName} Start!")

        val kafkaProperties = new java.util.Properties()
        kafkaProperties.setProperty("bootstrap.servers", kafkaBrokers)
        val kafkaConsumer=new FlinkKafkaConsumer011[java.lang.String](kafkaInputTopics,new SimpleStringSchema,kafkaProperties)
        val kafkaProducer=new FlinkKafkaProducer011[java.lang.String](kafkaBrokers,kafkaOutputTopic,new SimpleStringSchema);

        val env=StreamExecutionEnvironment.getExecutionEnvironment
        env.getConfig.disableSysoutLogging
        // A failed job is restarted up to 4 times, 10000 ms apart; checkpoints are taken every
        // 600000 ms.
        env.getConfig.setRestartStrategy(RestartStrategies.fixedDelayRestart(4,10000))
        env.enableCheckpointing(600000)
        env.getConfig.setGlobalJobParameters(params)

        var messageStream=env.addSource(kafkaConsumer)
          // String to JValue
            .flatMap(i=>{
                try {
                    List(parse(i))
                } catch {
                    // Malformed messages are dropped instead of failing the job.
                    case _:Exception => Nil
                }
            })

        messageStream=fire(messageStream,cepRule)

        messageStream
          // JValue to String
            .map(i=>compact(render(i)))
            .addSink(kafkaProducer)

        // No data flows until execute builds and runs the job.
        env.execute(appName)
    }
}
