/*
 * A byte-array input stream that keeps its bytes so they can also be read back as UTF-8 text.
 */
package com.dravivo.integration.model.stream

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

case class StoredByteArrayInputStream(bytes: Array[Byte]) extends ByteArrayInputStream(bytes) {

  /**
   * Decodes the whole array, however much of the stream has already been read.
   */
  def mkString: String = new String(bytes, StandardCharsets.UTF_8)

}
