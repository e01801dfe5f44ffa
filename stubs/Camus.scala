// Stand-in for Camus, which no registry serves: only the members that loom uses, written from its
// callers. CamusJob pulls with the served Kafka 0.8.2.2 consumer and writes with Hadoop's FileSystem.
package com.linkedin.camus {

  import java.util.Properties

  package coders {

    abstract class MessageDecoder[M, R] {
      def init(props: Properties, topicName: String): Unit = {}

      def decode(message: M): CamusWrapper[R]
    }

    // The decoder gives no time, so the record is stamped when it is wrapped.
    class CamusWrapper[R](val record: R) {
      val timestamp: Long = System.currentTimeMillis()
    }
  }

  package etl.kafka {

    import java.io.FileInputStream

    import com.linkedin.camus.coders.MessageDecoder
    import com.linkedin.camus.etl.kafka.coders.DefaultPartitioner
    import kafka.consumer.{Consumer, ConsumerConfig, ConsumerTimeoutException, Whitelist}
    import kafka.serializer.DefaultDecoder
    import org.apache.hadoop.conf.Configuration
    import org.apache.hadoop.fs.{FSDataOutputStream, Path}
    import org.apache.hadoop.mapreduce.{JobContext, JobID}
    import org.apache.hadoop.mapreduce.task.JobContextImpl
    import org.joda.time.DateTimeConstants.MILLIS_PER_HOUR
    import org.joda.time.format.DateTimeFormat

    import scala.collection.JavaConverters._
    import scala.collection.mutable

    package coders {

      abstract class DefaultPartitioner {
        protected val outputDateFormatter = DateTimeFormat.forPattern("yyyy/MM/dd/HH")

        def generatePartitionedPath(context: JobContext, topic: String, brokerId: String, partitionId: Int, encodedPartition: String): String
      }
    }

    package mapred {

      object EtlMultiOutputFormat {
        def getDestPathTopicSubDir(context: JobContext): String =
          context.getConfiguration.get("etl.destination.path.topic.sub.dir", "hourly")
      }
    }

    /**
      * Usage: CamusJob -P camus.properties. Drains the whitelisted topics with the Kafka consumer
      * settings of that file and commits the group's offsets once every file is written, so the
      * next run goes on where this one stopped.
      */
    object CamusJob {
      def main(args: Array[String]): Unit = {
        val props = new Properties
        val in = new FileInputStream(args(args.indexOf("-P") + 1))
        try props.load(in) finally in.close()
        props.setProperty("auto.commit.enable", "false")
        val conf = new Configuration
        props.asScala.foreach { case (key, value) => conf.set(key, value) }
        val context = new JobContextImpl(conf, new JobID)
        val partitioner = Class.forName(props.getProperty("etl.partitioner.class")).newInstance.asInstanceOf[DefaultPartitioner]
        val decoders = mutable.Map[String, MessageDecoder[Array[Byte], Any]]()
        val destination = new Path(props.getProperty("etl.destination.path"))
        val fs = destination.getFileSystem(conf)
        val files = mutable.Map[(Path, String, Int), FSDataOutputStream]()

        val consumer = Consumer.create(new ConsumerConfig(props))
        try {
          val stream = consumer.createMessageStreamsByFilter(
            new Whitelist(props.getProperty("kafka.whitelist.topics")), 1, new DefaultDecoder, new DefaultDecoder).head
          try stream.foreach { m =>
            val decoder = decoders.getOrElseUpdate(m.topic, {
              val d = Class.forName(props.getProperty("camus.message.decoder.class")).newInstance.asInstanceOf[MessageDecoder[Array[Byte], Any]]
              d.init(props, m.topic)
              d
            })
            val wrapper = decoder.decode(m.message)
            val hour = wrapper.timestamp / MILLIS_PER_HOUR * MILLIS_PER_HOUR
            val dir = new Path(destination, partitioner.generatePartitionedPath(context, m.topic, null, m.partition, hour.toString))
            val out = files.getOrElseUpdate((dir, m.topic, m.partition), fs.create(new Path(dir, s"${m.topic}.${m.partition}.${m.offset}")))
            out.write((wrapper.record + "\n").getBytes("UTF-8"))
          } catch {
            // consumer.timeout.ms passed with no message: the topics are drained.
            case _: ConsumerTimeoutException =>
          }
          files.values.foreach(_.close())
          consumer.commitOffsets(true)
        } finally {
          consumer.shutdown()
        }
      }
    }
  }
}
