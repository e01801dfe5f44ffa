/*
 * Starts an in-process ZooKeeper and Kafka broker under one temp directory when the object is
 * first used, and shares their addresses across the test classes. Vals initialise in order, so
 * ZooKeeper is running before the broker is configured with its address. producerSettings are in
 * the sink's kafka_producer_ key form. read drains a topic from its first offset with a throwaway
 * consumer group.
 */
package com.dranevex.bdp.loom

import java.io.File
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.file.Files
import java.util.{Properties, UUID}

import kafka.consumer.{Consumer, ConsumerConfig, ConsumerTimeoutException}
import kafka.serializer.{DefaultDecoder, StringDecoder}
import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.zookeeper.server.{NIOServerCnxnFactory, ZooKeeperServer}

import scala.collection.mutable.ArrayBuffer

/**
  * A ZooKeeper and a Kafka broker on localhost, started once for the whole test run.
  */
object LocalKafka {
  /**
   * ZooKeeper keeps its snapshots and logs here, and the broker keeps its log in a "kafka"
   * subdirectory.
   */
  private val dir = Files.createTempDirectory("loom-kafka").toFile

  val zookeeperConnect = {
    val factory = new NIOServerCnxnFactory
    // Port 0 lets the OS pick a free port, and 16 is the client connection limit.
    factory.configure(new InetSocketAddress("localhost", 0), 16)
    // The tick time is 500 ms.
    factory.startup(new ZooKeeperServer(dir, dir, 500))
    "localhost:" + factory.getLocalPort
  }

  /**
   * A free port is found by binding port 0 and closing the socket, and is then handed to the
   * broker.
   */
  val brokerList = {
    val socket = new ServerSocket(0)
    val port = socket.getLocalPort
    socket.close()
    val props = new Properties
    props.put("broker.id", "0")
    props.put("host.name", "localhost")
    props.put("port", port.toString)
    props.put("zookeeper.connect", zookeeperConnect)
    props.put("log.dir", new File(dir, "kafka").getPath)
    new KafkaServer(new KafkaConfig(props)).startup()
    "localhost:" + port
  }

  /**
   * StringEncoder sends keys as strings, and acks=1 waits for the leader to store each message.
   */
  val producerSettings = Map(
    "kafka_producer_metadata.broker.list" -> brokerList,
    "kafka_producer_key.serializer.class" -> "kafka.serializer.StringEncoder",
    "kafka_producer_request.required.acks" -> "1")

  /** Every message of the topic from its start, as key and value. */
  def read(topic: String): Seq[(String, Array[Byte])] = {
    val props = new Properties
    props.put("zookeeper.connect", zookeeperConnect)
    // A new random group has no committed offsets, so "smallest" starts at the beginning of the
    // topic.
    props.put("group.id", UUID.randomUUID.toString)
    props.put("auto.offset.reset", "smallest")
    // Iteration ends only by ConsumerTimeoutException after 3 s with no message, so every read
    // lasts at least that long.
    props.put("consumer.timeout.ms", "3000")
    val consumer = Consumer.create(new ConsumerConfig(props))
    val messages = ArrayBuffer[(String, Array[Byte])]()
    // One stream for the topic, with keys decoded as strings and values kept as raw bytes.
    try consumer.createMessageStreams(Map(topic -> 1), new StringDecoder, new DefaultDecoder)(topic).head
      .foreach(m => messages += m.key -> m.message)
    catch {
      case _: ConsumerTimeoutException =>
    } finally consumer.shutdown()
    messages
  }
}
