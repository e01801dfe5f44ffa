/*
 * Exception types sharing one base class, so catching BaseException handles URL, encoding,
 * decoding and pattern failures alike.
 */
package com.dranevex.bdp.loom.beacon

class BaseException(val message: String) extends Exception(message)
case class InvalidUrlException(override val message: String) extends BaseException(message)
/**
 * The ex argument is kept only as a field, not passed to Exception as its cause.
 */
case class EncodingException(override val message: String, ex: Exception) extends BaseException(message)
case class DecodingException(override val message: String, ex: Exception) extends BaseException(message)
case class PatternNotMatchException(override val message: String) extends BaseException(message)
