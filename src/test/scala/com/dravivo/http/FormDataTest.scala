/*
 * Checks that FormData writes each part after a boundary line with a Content-Disposition header
 * naming it (a binary part also gets its filename), then the part's own headers, and ends the body
 * with the boundary plus two dashes.
 */
package com.dravivo.http

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.charset.StandardCharsets

/** The multipart/form-data body: parts between boundaries, a part's own headers replacing the written ones. */
class FormDataTest {

  @Test
  def partsAreWrittenBetweenBoundariesWithTheirHeaders(): Unit = {
    val formData = new FormData(Seq(
      StringFormDataPart("name", "Ann", HttpHeaders()),
      BinaryFormDataPart("file", "abc".getBytes(StandardCharsets.UTF_8), Some("a.txt"), HttpHeaders(Seq("content-type" -> "text/plain")))))
    val b = formData.boundary
    assertEquals(s"multipart/form-data; boundary=$b", formData.contentType)
    // Each line ends in CRLF, and a blank line separates a part's headers from its content.
    assertEquals(
      s"--$b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAnn\r\n" +
        s"--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\ncontent-type: text/plain\r\n\r\nabc\r\n" +
        s"--$b--\r\n",
      new String(formData.content, StandardCharsets.UTF_8))
  }
}
