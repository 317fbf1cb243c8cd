package com.dravivo.integration.util

import java.nio.charset.StandardCharsets

import com.dravivo.integration.util.AutoCloseableUtil.using

object ResourceUtil {

  /** The text (UTF-8) of a resource on the class path, e.g. "/xml.xsd"; throws when it is missing. */
  def fromResource(path: String): String = {
    val stream = Option(getClass.getResourceAsStream(path))
      .getOrElse(throw new IllegalArgumentException(s"Resource not found: $path"))
    using(stream)(s => new String(s.readAllBytes(), StandardCharsets.UTF_8))
  }
}
