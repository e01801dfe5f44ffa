/*
 * Reads each raw Kafka message as Avro binary written with Beacon's class schema and wraps the
 * resulting generic record for Camus.
 */
package com.dranevex.bdp.loom

import java.util.Properties

import com.linkedin.camus.coders.{CamusWrapper, MessageDecoder}
import org.apache.avro.generic.{GenericData, GenericDatumReader}
import org.apache.avro.io.DecoderFactory

class BeaconMessageDecoder extends MessageDecoder[Array[Byte], GenericData.Record] {
  val decoderFactory = DecoderFactory.get()

  override def init(props: Properties, topicName: String): Unit = {
    super.init(props, topicName)
  }

  override def decode(bytes: Array[Byte]): CamusWrapper[GenericData.Record] = {
    val reader = new GenericDatumReader[GenericData.Record](Beacon.getClassSchema())
    // Null arguments mean nothing is reused, so each message gets a fresh record and binary
    // decoder.
    val beacon = reader.read(null, decoderFactory.binaryDecoder(bytes, null))

    new CamusWrapper[GenericData.Record](beacon)
  }
}
