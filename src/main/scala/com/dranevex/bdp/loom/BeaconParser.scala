/*
 * Turns one access-log line into a Beacon. The regex pulls out the fields and the time becomes
 * epoch millis. The request URI splits into a path, which supplies appId and trackingType, and a
 * query string, whose pairs fill named Beacon fields or the parameters map. parse throws on any
 * malformed part, and parseOpt turns that into a logged warning and None.
 */
package com.dranevex.bdp.loom

import com.dranevex.bdp.loom.beacon.{InvalidUrlException, PatternNotMatchException}
import com.typesafe.scalalogging.Logging
import com.typesafe.scalalogging.slf4j.StrictLogging
import org.joda.time.format.DateTimeFormat

/**
  * parse user tracking log records to Beacon
  */

trait BeaconParser {
  // The self-type makes implementers mix in a logger, which parseOpt uses.
  this: Logging { def logger: com.typesafe.scalalogging.slf4j.Logger } =>
  def parse(record: String): Beacon

  def parseOpt(record: String): Option[Beacon] = {
    try {
      Some(parse(record))
    } catch {
      case e: Exception =>
        logger.warn("parse error of record: %s".format(record), e)
        None
    }
  }

}

class DefaultBeaconParser extends BeaconParser with StrictLogging {
  /**
   * Eight double-quoted fields with no quotes inside, separated by single spaces, and the whole
   * line must match.
   */
  private val logPattern = new scala.util.matching.Regex(
    """^"([^"]*)" "([^"]*)" "([^"]*)" "([^"]*)" "([^"]*)" "([^"]*)" "([^"]*)" "([^"]*)"$""",
    "xRealIp",
    "timeLocal",
    "requestUri",
    "requestMethod",
    "status",
    "httpReferer",
    "userAgent",
    "xForwardedFor")

  private val dateTimeFormat = DateTimeFormat.forPattern("dd/MMMM/yyyy:HH:mm:ss Z")
  private val topLevelParamKeys = Set('sessionId, 'userId, 'guid, 'pageId, 'pageUrl)

  override def parse(record: String): Beacon = {
    val matches = logPattern.findFirstMatchIn(record).getOrElse {
      throw new PatternNotMatchException(f"pattern not match for $record")
    }
    // A time string that doesn't fit the pattern makes parseMillis throw.
    val timestamp = dateTimeFormat.parseMillis(matches.group("timeLocal"))

    val beacon = new Beacon()
    // set properties parsed from log pattern
    beacon.setTimestamp(timestamp)
    beacon.setIp(matches.group("xRealIp"))
    beacon.setUserAgent(matches.group("userAgent"))
    beacon.setXForwardedFor(matches.group("xForwardedFor"))

    val requestUri = matches.group("requestUri")
    // Limit 2 keeps any later '?' in the query: "/app/pv?a=1?b" gives path "/app/pv" and query
    // "a=1?b".
    requestUri.split("\\?", 2).toList match {
      case path :: Nil =>
        // If the requestUri don't contain any query string, reject it.
        throw new InvalidUrlException(f"the requestUri don't contain any query parameter, url: $requestUri")
      case path :: queryString :: Nil =>
        val (appId, trackingType) = parseFromPath(path)
        beacon.setAppId(appId)
        beacon.setTrackingType(trackingType)

        // Appending '=' always yields two parts: "a" gives ("a", ""), "a=1" gives ("a", "1") once
        // the trailing '=' is dropped, and "a=b=c" gives ("a", "b=c"). A repeated key keeps its
        // last value.
        val paramsMap = queryString.split("&").map { p =>
          (p + "=").split("=", 2) match {
            case Array(key, value) => (key, value.replaceFirst("=$", ""))
          }
        }.toMap
        // filter top level parameters
        val filteredParamsMap = paramsMap.filterKeys(key => !topLevelParamKeys.contains(Symbol(key)))

        // set top level parameters
        beacon.setSessionId(paramsMap.getOrElse("sessionId", null))
        beacon.setUserId(paramsMap.getOrElse("userId", null))
        beacon.setGuid(paramsMap.getOrElse("guid", null))
        beacon.setPageId(paramsMap.getOrElse("pageId", null))
        beacon.setPageUrl(paramsMap.getOrElse("pageUrl", null))
        import scala.collection.convert.decorateAsJava._
        // An absent top-level key leaves its field null.
        beacon.setParameters(filteredParamsMap.asJava)

        beacon
      // Split with limit 2 yields one or two elements, so this branch is not reached.
      case _ =>
        throw new InvalidUrlException(f"this should never happen, url: $requestUri")
    }
  }

  private def parseFromPath(path: String) = {
    // "//app/pv/x" gives ("app", "pv"). Both name a kafka topic and a path, so only letters, digits and '-' pass.
    path.replaceFirst("^/*", "").split("/").toList match {
      // Segments past the second are ignored, while "/app" or an empty segment, as in "app//pv",
      // fails.
      case appId :: trackingType :: _ if Seq(appId, trackingType).forall(_.matches("[A-Za-z0-9-]+")) =>
        (appId, trackingType)
      case _ =>
        throw new InvalidUrlException(f"the requestUri's path don't contain a valid appId and trackingType, path: $path")
    }
  }
}
