/*
 * Builds a multipart/form-data request body, computed once on first use of content. Each part is
 * written as a boundary line, then its headers (the defaults with the part's own headers on top),
 * a blank line, the body and a CRLF. A closing boundary line ends the body.
 */
package com.dravivo.http

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID

/** One part of a multipart/form-data body: a named field with its own headers. */
sealed trait FormDataPart {
  def key: String
  def headers: HttpHeaders
}

case class StringFormDataPart(key: String, value: String, headers: HttpHeaders) extends FormDataPart

case class BinaryFormDataPart(key: String, content: Array[Byte], fileName: Option[String], headers: HttpHeaders) extends FormDataPart

/**
 * A multipart/form-data body (RFC 7578) of the parts in order. A part's own Content-Disposition or
 * Content-Type header replaces the one written for it.
 */
class FormData(parts: Iterable[FormDataPart]) {

  /**
   * The boundary is fresh for each FormData: four dashes followed by the UUID's 32 hex digits.
   */
  val boundary: String = "----" + UUID.randomUUID().toString.replace("-", "")

  def contentType: String = s"multipart/form-data; boundary=$boundary"

  lazy val content: Array[Byte] = {
    val out = new ByteArrayOutputStream()
    def write(text: String): Unit = out.write(text.getBytes(StandardCharsets.UTF_8))
    // Backslashes are escaped first, so the backslashes added before quotes are not doubled. For
    // example, a"b becomes "a\"b".
    def quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    parts.foreach { part =>
      val (defaults, body) = part match {
        case StringFormDataPart(key, value, _) =>
          HttpHeaders(Seq(HttpHeaders.`Content-Disposition` -> s"form-data; name=${quote(key)}")) -> value.getBytes(StandardCharsets.UTF_8)
        case BinaryFormDataPart(key, bytes, fileName, _) =>
          // The filename parameter is added only when a file name is given.
          val disposition = s"form-data; name=${quote(key)}" + fileName.fold("")(name => s"; filename=${quote(name)}")
          HttpHeaders(Seq(HttpHeaders.`Content-Disposition` -> disposition, HttpHeaders.`Content-Type` -> "application/octet-stream")) -> bytes
      }
      write(s"--$boundary\r\n")
      (defaults overrideWith part.headers).foreach { case (name, value) => write(s"$name: $value\r\n") }
      write("\r\n")
      out.write(body)
      write("\r\n")
    }
    // The closing delimiter ends with "--". With no parts, the body is this line alone.
    write(s"--$boundary--\r\n")
    out.toByteArray
  }
}
