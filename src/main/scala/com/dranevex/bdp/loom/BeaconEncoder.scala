/*
 * Serializes a Beacon to Avro binary bytes in memory, writing with the record's own schema and
 * wrapping any failure in an EncodingException.
 */
package com.dranevex.bdp.loom

import java.io.ByteArrayOutputStream

import com.dranevex.bdp.loom.beacon.EncodingException
import org.apache.avro.io.EncoderFactory
import org.apache.avro.specific.SpecificDatumWriter

/**
  * Avro Encoder
  */
trait BeaconEncoder {

  def encode(beacon: Beacon): Array[Byte]
}

class AvroBeaconEncoder extends BeaconEncoder {
  private final val encoderFactory = EncoderFactory.get()

  override def encode(beacon: Beacon): Array[Byte] = {
    try {
      val out = new ByteArrayOutputStream()
      // A direct encoder writes straight to the stream without buffering, so the bytes are
      // complete when toByteArray is read, with no flush needed.
      val encoder = encoderFactory.directBinaryEncoder(out, null)
      val writer = new SpecificDatumWriter[Beacon](beacon.getSchema)
      writer.write(beacon, encoder)
      out.toByteArray
    } catch {
      case e: Exception =>
        throw new EncodingException("avro encoding error", e)
    }
  }
}
