/*
 * Runs TsapCEPEngine end to end against an embedded ZooKeeper and Kafka broker that keep their
 * data in a temporary directory. A YAML rule file is written there, and main runs on a background
 * thread, reading two topics and writing to an alarm topic. A consumer then collects the alarms
 * until both topics have produced one. Other tests check the usage message for missing arguments,
 * and fire on a bounded Flink stream with two chained query stages.
 */
package com.zalrevo.TsapCEPEngine

import java.io.{ByteArrayOutputStream, File}
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.{Collections, Properties}

import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.flink.streaming.api.scala._
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.SecurityProtocol
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.apache.zookeeper.server.{NIOServerCnxnFactory, ZooKeeperServer}
import org.json4s._
import org.json4s.native.JsonMethods._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

class TsapCEPEngineTest {

    @Test def mainTurnsKafkaEventsIntoAlarms(): Unit = {
        val dir = Files.createTempDirectory("cep").toFile
        val zk = new NIOServerCnxnFactory
        // Port 0 lets the system pick a free port, which is read back through getLocalPort; 16 is
        // the connection limit.
        zk.configure(new InetSocketAddress("127.0.0.1", 0), 16)
        zk.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000))
        // The replication factor is 1 because this single broker must host the offsets topic the
        // consumer group needs.
        val broker = new KafkaServer(KafkaConfig(mapAsJavaMap(Map(
            "zookeeper.connect" -> s"127.0.0.1:${zk.getLocalPort}",
            "listeners" -> "PLAINTEXT://127.0.0.1:0",
            "log.dirs" -> new File(dir, "kafka").getPath,
            "offsets.topic.replication.factor" -> "1"))))
        broker.startup()
        val props = new Properties
        // The listener was bound to port 0, so the port actually used is read back from the
        // broker.
        props.put("bootstrap.servers", s"127.0.0.1:${broker.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT))}")
        props.put("group.id", "check")
        // Earliest makes the consumer see alarms written before its first poll.
        props.put("auto.offset.reset", "earliest")
        val producer = new KafkaProducer[String, String](props, new StringSerializer, new StringSerializer)
        // get blocks until the broker acknowledges the record, so each send is complete before the
        // test moves on.
        val send = (topic: String, value: String) => producer.send(new ProducerRecord(topic, value)).get
        // Creates both input topics before the job looks them up.
        send("events", "{}")
        send("audit", "{}")

        val rule = new File(dir, "rule.yml")
        // The rule lets through only sshd events whose user is root; it keeps all fields and
        // renames host to source_host.
        Files.write(rule.toPath, ("title: Root login\ncategory: auth\nrules:\n  - query:\n      from: sshd\n" +
            "      where:\n        and: [user = root]\n      fields: [\"*\", host as source_host]\n" +
            "      as: alarm\n").getBytes)
        // The input topics are given with a space after the comma, and alarms from both topics are
        // still expected.
        val job = new Thread(() => TsapCEPEngine.main(Array("--rule.path", rule.getPath,
            "--kafka.brokers", props.getProperty("bootstrap.servers"),
            "--kafka.input.topics", "events, audit", "--kafka.output.topics", "alarms")))
        // A daemon thread, so the streaming job, which does not stop on its own, cannot keep the
        // JVM alive.
        job.setDaemon(true)
        job.start()

        val consumer = new KafkaConsumer[String, String](props, new StringDeserializer, new StringDeserializer)
        consumer.subscribe(Collections.singletonList("alarms"))
        // The job reads from the latest offset once it has subscribed, so events are sent until both
        // topics have given an alarm.
        var alarms = List[JValue]()
        // Three minutes in milliseconds.
        val deadline = System.currentTimeMillis + 180000
        while (alarms.map(_ \ "@ids").distinct.size < 2 && System.currentTimeMillis < deadline) {
            send("events", """{"family":"sshd","user":"root","uuid":"e1","host":"web-1"}""")
            // The bob event and the non-JSON line must not stop the job or produce an alarm.
            send("events", """{"family":"sshd","user":"bob","uuid":"e2","host":"web-2"}""")
            send("events", "not json")
            send("audit", """{"family":"sshd","user":"root","uuid":"a1"}""")
            alarms ++= consumer.poll(1000).map(r => parse(r.value))
        }
        // Only the two root events, one from each topic, become alarms.
        assertEquals(Set("e1", "a1"), alarms.map(a => (a \ "@ids").values.toString).toSet)
        val alarm = alarms.find(_ \ "@ids" == JString("e1")).get
        assertEquals(JString("web-1"), alarm \ "source_host")
        assertEquals(JString("ALARM"), alarm \ "family")
        assertEquals(JString("Root login"), alarm \ "@alarm_name")
        assertEquals(JString("auth"), alarm \ "category")
    }

    @Test def mainWithMissingParametersPrintsUsage(): Unit = {
        val out = new ByteArrayOutputStream
        // Only rule.path is given; Console.withOut captures what main prints.
        Console.withOut(out)(TsapCEPEngine.main(Array("--rule.path", "missing.yml")))
        assertTrue(out.toString.startsWith("Missing parameters!\nUsage: --rule.path"))
    }

    @Test def fireLetsOnlyAlarmsOfChainedStagesLeave(): Unit = {
        // The first stage keeps web events with code 500 and copies all their fields.
        val step1 = """{"query":{"from":"web","where":{"and":["code = 500"]},"fields":["*"],"as":"step1"}}"""
        val rule = new CEPRule(s"""{"title":"t","rules":[$step1,
            {"query":{"from":"STEP1","where":{"and":["@raw.path head /admin"]},"fields":["@ids"],"as":"alarm"}}]}""")
        val env = StreamExecutionEnvironment.getExecutionEnvironment
        // Only "a" passes both stages: "b" has code 200, "c" is from db, and "d" has path /home.
        val in = env.fromElements[JValue](
            parse("""{"family":"web","code":500,"path":"/admin/x","uuid":"a"}"""),
            parse("""{"family":"web","code":200,"path":"/admin/x","uuid":"b"}"""),
            parse("""{"family":"db","code":500,"path":"/admin/x","uuid":"c"}"""),
            parse("""{"family":"web","code":500,"path":"/home","uuid":"d"}"""))
        // A rule whose last stage is not an alarm lets nothing leave.
        val both = TsapCEPEngine.fire(in, rule).union(TsapCEPEngine.fire(in, new CEPRule(s"""{"rules":[$step1]}""")))
        // collect runs the bounded job and gathers every result.
        val out = new DataStreamUtils(both).collect().toList
        // Only event "a" leaves, marked ALARM, and the rule made of step1 alone adds nothing to
        // the union.
        assertEquals(List((JString("a"), JString("ALARM"))), out.map(i => (i \ "@ids", i \ "family")))
    }
}
