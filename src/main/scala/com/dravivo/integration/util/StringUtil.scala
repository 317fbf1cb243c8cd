package com.dravivo.integration.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.dravivo.integration.model.stream.StoredByteArrayInputStream

object StringUtil {

  implicit class RichString(val string: String) extends AnyVal {

    /** A null or empty string gives None. */
    def toOption: Option[String] = if (isNullOrEmpty) None else Some(string)

    def isNullOrEmpty: Boolean = string == null || string.isEmpty

    /** The UTF-8 bytes of the string. */
    def toByteArray: Array[Byte] = string.getBytes(StandardCharsets.UTF_8)

    /** A stream of the UTF-8 bytes of the string. */
    def toInputStream: StoredByteArrayInputStream = StoredByteArrayInputStream(toByteArray)

    /** The string encoded as one URL query value (UTF-8; a space becomes %20). */
    def toEncodedUrl: String = URLEncoder.encode(string, StandardCharsets.UTF_8).replace("+", "%20")

    /** The part after the last occurrence of the separator; the whole string when it has none. */
    def splitTakeLast(separator: String): String = {
      val index = string.lastIndexOf(separator)
      if (index < 0) string else string.substring(index + separator.length)
    }
  }
}
