/*
 * A Flume sink that takes one channel event per transaction, parses its body into a beacon and
 * publishes the encoded beacon to a Kafka topic derived from that beacon. configure must run
 * first: it sets the topic prefix, the shared producer, and the parser and encoder loaded by class
 * name, all of which process and eventToKafkaMessage later read. process wraps each take in a
 * channel transaction, so a failed send rolls the event back. Events that parse to nothing or fail
 * encoding are committed without being sent. stop closes the producer.
 */
package com.dranevex.bdp.loom

import com.dranevex.bdp.loom.beacon.EncodingException
import kafka.producer.{KeyedMessage, Producer}
import org.apache.flume.Sink.Status
import org.apache.flume.conf.{Configurable, ConfigurationException}
import org.apache.flume.sink.AbstractSink
import org.apache.flume.{Context, Event, EventDeliveryException}
import com.typesafe.scalalogging.slf4j.LazyLogging

class FlumeKafkaSink extends AbstractSink with Configurable with LazyLogging {

  private val DEFAULT_LOGGING_PARSER = "com.dranevex.bdp.loom.DefaultBeaconParser"
  private val DEFAULT_MESSAGE_ENCODER = "com.dranevex.bdp.loom.AvroBeaconEncoder"

  private var kafkaTopicPrefix: String = _
  private var kafkaProducer: Producer[String, Array[Byte]] = _
  private var loggingParser: BeaconParser = _
  private var messageEncoder: BeaconEncoder = _

  /**
   * transform the flume event to kafka message
   * the loggingParser return Option[beacon]
   * if the beacon is defined, then encode it with messageEncoder, and return the kafka message
   * else return None
   *
   * @param event the flume event which contains the log message
   * @return Option[KafkaMessage]
   */
  private def eventToKafkaMessage(event: Event): Option[KeyedMessage[String, Array[Byte]]] = {
    // The body bytes are decoded with the platform default charset. Exceptions thrown by the
    // parser are not caught here, so they reach process and roll the transaction back.
    val beaconOpt = loggingParser.parseOpt(new String(event.getBody))
    try {
      beaconOpt.map(beacon => {
        // The topic is prefix_appId_trackingType, so prefix web, app a1 and type click give
        // web_a1_click; the beacon guid is the message key.
        new KeyedMessage[String, Array[Byte]](
          s"${kafkaTopicPrefix}_${beacon.getAppId}_${beacon.getTrackingType}",
          beacon.getGuid,
          messageEncoder.encode(beacon)
        )
      })
    } catch {
      case e: EncodingException =>
        logger.warn(s"encoding exception for message: ${e.message}", e.ex)
        None
    }
  }

  /**
   * Reads the topic prefix, creates the kafka producer and instantiates
   * the configured parser and encoder classes.
   *
   * @param context Context
   */
  override def configure(context: Context): Unit = {
    kafkaTopicPrefix = context.getString("kafka_topic_prefix")
    if (kafkaTopicPrefix == null || kafkaTopicPrefix.isEmpty)
      throw new ConfigurationException("kafka_topic_prefix is not set")

    // Rejecting '_' keeps the first '_' in every topic name as the end of the prefix.
    if (kafkaTopicPrefix.contains('.') || kafkaTopicPrefix.contains("_"))
      throw new ConfigurationException("kafka_topic_prefix should not contain . or _")

    kafkaProducer = KafkaProducer(context)

    loggingParser = Class.forName(context.getString("logging_parser_class", DEFAULT_LOGGING_PARSER))
      .newInstance.asInstanceOf[BeaconParser]
    messageEncoder = Class.forName(context.getString("message_encoder_class", DEFAULT_MESSAGE_ENCODER))
      .newInstance.asInstanceOf[BeaconEncoder]
  }

  override def process(): Status = {
    val channel = getChannel
    val transaction = channel.getTransaction
    var result = Status.READY
    var event: Event = null

    try {
      transaction.begin()
      event = channel.take()
      // An empty channel backs off, but the empty transaction is still committed.
      if (event == null) {
        result = Status.BACKOFF
      }
      else {
        val messageOpt = eventToKafkaMessage(event)
        // None expands to an empty send, so an event with no message is committed and dropped.
        kafkaProducer.send(messageOpt.toSeq: _*)
      }
      transaction.commit()
    } catch {
      case ex: Exception =>
        // Rolling back leaves the event in the channel.
        transaction.rollback()
        throw new EventDeliveryException(s"Failed to send event: $event", ex)
    } finally {
      transaction.close()
    }
    result
  }

  override def stop(): Unit = {
    kafkaProducer.close()
    super.stop()
  }
}
