/*
 * Turns Avro binary bytes into a Beacon using the generated Beacon schema, so any failure, such as
 * truncated input, reaches the caller as a DecodingException.
 */
package com.dranevex.bdp.loom

import com.dranevex.bdp.loom.beacon.DecodingException
import org.apache.avro.io.DecoderFactory
import org.apache.avro.specific.SpecificDatumReader

/**
  * Avro decoder
  */
trait BeaconDecoder {
  def decode(bytes: Array[Byte]): Beacon
}

class AvroBeaconDecoder extends BeaconDecoder {
  val decoderFactory = DecoderFactory.get()

  override def decode(bytes: Array[Byte]): Beacon = {
    try {
      val reader: SpecificDatumReader[Beacon] = new SpecificDatumReader(Beacon.getClassSchema)
      // Passing null for both reuse arguments makes each call build a fresh decoder and a fresh
      // Beacon.
      reader.read(null, decoderFactory.binaryDecoder(bytes, null))
    } catch {
      case e: Exception =>
        throw new DecodingException("avro decoding error", e)
    }

  }
}
