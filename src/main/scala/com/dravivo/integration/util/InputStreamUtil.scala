package com.dravivo.integration.util

import java.io.InputStream
import java.nio.charset.StandardCharsets

import com.dravivo.integration.model.stream.StoredByteArrayInputStream

object InputStreamUtil {

  implicit class RichInputStream(val stream: InputStream) extends AnyVal {

    /** Reads the rest of the stream; the stream is not closed. */
    def toByteArray: Array[Byte] = stream.readAllBytes()

    /**
     * Reads the rest of the stream as UTF-8 text and gives it together with a new stream over the
     * same bytes, so the content can be read again after the text was inspected.
     */
    def mkStringWithStream: (String, StoredByteArrayInputStream) = {
      val stored = StoredByteArrayInputStream(toByteArray)
      (new String(stored.bytes, StandardCharsets.UTF_8), stored)
    }
  }
}
