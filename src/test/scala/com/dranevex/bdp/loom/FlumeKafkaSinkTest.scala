/*
 * Drives FlumeKafkaSink against the local broker, calling process() by hand. The helpers build a
 * configured, started sink over a MemoryChannel whose events are put in one committed transaction.
 * The tests check that parsed beacons reach a topic built from prefix, app id and tracking type,
 * keyed by guid. They also check that a missing or bad prefix is refused at configure time and
 * that a failed delivery leaves the event in the channel.
 */
package com.dranevex.bdp.loom

import org.apache.flume.Sink.Status
import org.apache.flume.channel.MemoryChannel
import org.apache.flume.conf.{ConfigurationException, Configurables}
import org.apache.flume.event.EventBuilder
import org.apache.flume.{Channel, Context, EventDeliveryException}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class FlumeKafkaSinkTest {

  /**
   * The settings become a Flume Context, and the sink is configured before it gets its channel and
   * is started.
   */
  private def sink(channel: Channel, settings: Map[String, String]) = {
    val sink = new FlumeKafkaSink
    Configurables.configure(sink, new Context(settings.asJava))
    sink.setChannel(channel)
    sink.start()
    sink
  }

  /**
   * The commit makes the lines visible to the sink's own transactions. The close releases this
   * transaction.
   */
  private def channel(lines: String*) = {
    val channel = new MemoryChannel
    Configurables.configure(channel, new Context)
    channel.start()
    val transaction = channel.getTransaction
    transaction.begin()
    lines.foreach(line => channel.put(EventBuilder.withBody(line.getBytes)))
    transaction.commit()
    transaction.close()
    channel
  }

  @Test def sendsBeaconsToTheirTopic(): Unit = {
    // The channel holds two events. Each of the first two process calls returns READY, so the
    // garbage line does not raise. The third call finds the channel empty and backs off.
    val kafkaSink = sink(channel(BeaconTest.goodLine, "garbage"), LocalKafka.producerSettings + ("kafka_topic_prefix" -> "loom"))
    assertEquals(Status.READY, kafkaSink.process())
    assertEquals(Status.READY, kafkaSink.process())
    assertEquals(Status.BACKOFF, kafkaSink.process())

    // The topic is "loom" + "web" + "click" joined by underscores, and it must hold exactly one
    // message, keyed by the guid.
    val Seq((key, bytes)) = LocalKafka.read("loom_web_click")
    assertEquals("g1", key)
    assertEquals("u1", new AvroBeaconDecoder().decode(bytes).getUserId)
  }

  @Test def refusesBadPrefix(): Unit =
    // None leaves the prefix key out entirely. Prefixes holding "_" or "." must also fail with
    // ConfigurationException.
    for (prefix <- Seq(None, Some("a_b"), Some("a.b"))) {
      try {
        sink(channel(), LocalKafka.producerSettings ++ prefix.map("kafka_topic_prefix" -> _))
        fail(prefix.toString)
      } catch {
        case _: ConfigurationException =>
      }
    }

  @Test def keepsEventWhenBrokerIsDown(): Unit = {
    val events = channel(BeaconTest.goodLine)
    // Nothing listens on localhost:1, so the send fails.
    val kafkaSink = sink(events, Map("kafka_topic_prefix" -> "loom", "kafka_producer_metadata.broker.list" -> "localhost:1"))
    try {
      kafkaSink.process()
      fail()
    } catch {
      case _: EventDeliveryException =>
    }
    // A fresh transaction can still take the event, so the failed process did not commit its take.
    val transaction = events.getTransaction
    transaction.begin()
    assertNotNull(events.take())
  }
}
