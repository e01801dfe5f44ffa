/*
 * Builds a Kafka producer from a Flume context, passing on only the parameters that carry the
 * kafka_producer_ prefix.
 */
package com.dranevex.bdp.loom

import kafka.producer.{ProducerConfig, Producer}
import org.apache.flume.Context

object KafkaProducer {
  def apply[T,S](context: Context): Producer[T, S] = {
    val props = new java.util.Properties
    import scala.collection.convert.wrapAsScala._
    // copy every "kafka_producer_" setting into the producer properties, without the prefix
    context.getParameters.foreach {
      case (key, value) =>
        if (key.startsWith("kafka_producer_")) {
          // For example, kafka_producer_metadata.broker.list becomes metadata.broker.list.
          props.setProperty(key.replaceFirst("kafka_producer_", ""), value)
        }
    }
    val producerConfig = new ProducerConfig(props)
    new Producer[T, S](producerConfig)
  }

}
