/*
 * Checks that DefaultBeaconParser turns one quoted log line into a beacon, that malformed lines
 * raise a specific exception or give None from parseOpt, and that the Avro encoder and decoder
 * round-trip a beacon. The companion object builds log lines around a request URI, and the other
 * test classes reuse its known-good line.
 */
package com.dranevex.bdp.loom

import com.dranevex.bdp.loom.beacon.{DecodingException, InvalidUrlException, PatternNotMatchException}
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

object BeaconTest {
  /**
   * Only the URI varies. The fixed IP and time are what parsesLine expects to read back.
   */
  def line(uri: String) = s""""1.2.3.4" "15/Dec/2026:03:40:00 +0000" "$uri" "GET" "200" "-" "curl" "-""""

  /**
   * The path /web/click gives app id "web" and tracking type "click". The guid and userId come out
   * of the query, and x=1 is left over as a parameter.
   */
  val goodLine = line("/web/click?guid=g1&userId=u1&x=1")
}

class BeaconTest {
  import BeaconTest._

  private val parser = new DefaultBeaconParser

  @Test def parsesLine(): Unit = {
    val beacon = parser.parse(goodLine)
    // "15/Dec/2026:03:40:00 +0000" must come back as epoch milliseconds in UTC.
    assertEquals(new DateTime(2026, 12, 15, 3, 40, DateTimeZone.UTC).getMillis, beacon.getTimestamp)
    assertEquals("1.2.3.4", beacon.getIp)
    // The query carries no session id, so getSessionId is null.
    assertEquals(("web", "click", "g1", "u1", null), (beacon.getAppId, beacon.getTrackingType, beacon.getGuid, beacon.getUserId, beacon.getSessionId))
    // guid and userId are taken out of the parameters, so only x remains.
    assertEquals(Map("x" -> "1"), beacon.getParameters.asScala)
  }

  @Test def rejectsMalformedLines(): Unit = {
    def fails(record: String, exception: Class[_]) =
      // fail throws AssertionError, an Error, so the catch does not swallow it. The exact class is
      // compared, so a subclass does not pass.
      try { parser.parse(record); fail(record) } catch { case e: Exception => assertEquals(exception, e.getClass) }
    fails("garbage", classOf[PatternNotMatchException])
    // A missing query, a single path segment and an underscore in the first segment are each
    // rejected.
    fails(line("/web/click"), classOf[InvalidUrlException])
    fails(line("/web?x=1"), classOf[InvalidUrlException])
    fails(line("/web_app/click?x=1"), classOf[InvalidUrlException])
  }

  @Test def parseOptGivesNoneOnMalformedLine(): Unit = {
    assertEquals(None, parser.parseOpt("garbage"))
    assertTrue(parser.parseOpt(goodLine).isDefined)
  }

  @Test def avroRoundTrip(): Unit = {
    val beacon = parser.parse(goodLine)
    // The round trip relies on beacon equality across all fields.
    assertEquals(beacon, new AvroBeaconDecoder().decode(new AvroBeaconEncoder().encode(beacon)))
  }

  @Test(expected = classOf[DecodingException])
  def decodeRejectsOtherBytes(): Unit = new AvroBeaconDecoder().decode(Array[Byte](1, 2, 3))
}
