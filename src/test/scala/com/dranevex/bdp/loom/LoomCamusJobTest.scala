/*
 * Runs LoomCamusJob end to end against the local broker. It publishes one encoded beacon and
 * points a copy of conf/camus.properties at a temp destination and the local ZooKeeper. It then
 * checks the single file written under the hourly path and that a second run adds nothing.
 * BeaconPartitioner's path layout and BeaconMessageDecoder's record fields are also tested
 * directly.
 */
package com.dranevex.bdp.loom

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.Files
import java.util.Properties

import kafka.producer.KeyedMessage
import org.apache.flume.Context
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.mapreduce.JobID
import org.apache.hadoop.mapreduce.task.JobContextImpl
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class LoomCamusJobTest {
  private val beaconBytes = new AvroBeaconEncoder().encode(new DefaultBeaconParser().parse(BeaconTest.goodLine))

  @Test def writesBeaconsUnderDatedPaths(): Unit = {
    val producer = KafkaProducer[String, Array[Byte]](new Context(LocalKafka.producerSettings.asJava))
    // The beacon inside still has app id "web". The output path follows the topic name
    // loom_camus_click.
    producer.send(new KeyedMessage("loom_camus_click", "g1", beaconBytes))
    producer.close()

    val destination = Files.createTempDirectory("loom-camus").toFile
    val props = new Properties
    // The file is read relative to the working directory, with only the destination and ZooKeeper
    // overridden. It is stored back so the job can load it with -P.
    props.load(new FileInputStream("conf/camus.properties"))
    props.setProperty("etl.destination.path", destination.getPath)
    props.setProperty("zookeeper.connect", LocalKafka.zookeeperConnect)
    val propsFile = new File(destination, "camus.properties")
    props.store(new FileOutputStream(propsFile), null)
    // As a def, it lists the tree again on each use. Files whose names start with a dot are
    // skipped.
    def written = Files.walk(new File(destination, "loom/camus/click/hourly").toPath).iterator.asScala.map(_.toFile)
      .filter(file => file.isFile && !file.getName.startsWith(".")).toList

    // The run may cross an hour boundary, so the directory must match the hour before or after it.
    val before = new DateTime
    LoomCamusJob.main(Array("-P", propsFile.getPath))
    val hours = Seq(before, new DateTime).map(_.toString("yyyy/MM/dd/HH"))
    val Seq(file) = written
    assertTrue(hours.exists(hour => file.getParent.endsWith(hour)))
    val Seq(record) = Files.readAllLines(file.toPath).asScala
    // The single line written must hold the guid field as text.
    assertTrue(record.contains("\"guid\": \"g1\""))

    // A second run must leave the same single file, so the message already read is not written
    // again.
    LoomCamusJob.main(Array("-P", propsFile.getPath))
    assertEquals(Seq(file), written)
  }

  @Test def partitionsByTopicLevelsAndHour(): Unit = {
    val conf = new Configuration(false)
    conf.set("etl.destination.path.topic.sub.dir", "sub")
    // Topic "a_b" becomes the levels a/b, then the configured sub dir, then the hour of the given
    // millis: 2026/12/15/03.
    val path = new BeaconPartitioner().generatePartitionedPath(
      new JobContextImpl(conf, new JobID), "a_b", "0", 0, new DateTime(2026, 12, 15, 3, 0).getMillis.toString)
    assertEquals("a/b/sub/2026/12/15/03", path)
  }

  @Test def decodesBeaconBytes(): Unit = {
    // The decoded record exposes beacon fields by name.
    val record = new BeaconMessageDecoder().decode(beaconBytes).record
    assertEquals(Seq("web", "click", "g1"), Seq("appId", "trackingType", "guid").map(record.get(_).toString))
  }
}
