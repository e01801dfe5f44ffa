/*
 * Builds a partition's output path from the topic, the job's topic subdirectory and the
 * partition's time bucket.
 */
package com.dranevex.bdp.loom

import com.linkedin.camus.etl.kafka.coders.DefaultPartitioner
import com.linkedin.camus.etl.kafka.mapred.EtlMultiOutputFormat
import org.apache.hadoop.mapreduce.JobContext
import org.joda.time.DateTime

class BeaconPartitioner extends DefaultPartitioner {
  override def generatePartitionedPath(context: JobContext, topic: String, brokerId: String, partitionId: Int, encodedPartition: String): String = {
    // encodedPartition must parse as epoch milliseconds, or toLong throws.
    val bucket = new DateTime(encodedPartition.toLong)
    // For example, topic a_b becomes a/b/<subdir>/<formatted bucket>.
    topic.replace('_', '/') + "/" + EtlMultiOutputFormat.getDestPathTopicSubDir(context) + "/" + bucket.toString(outputDateFormatter)
  }
}
