package com.dravivo.integration.webservices.call

import java.io.ByteArrayOutputStream

import akka.http.scaladsl.model.ContentType
import org.apache.axiom.om.{OMElement, OMOutputFormat}
import org.apache.http.HttpEntity
import org.apache.http.entity.ByteArrayEntity

/** A SOAP message as one XML document in the charset of the given content type. */
object NonMtomRequest {
  def apply(message: OMElement, contentType: ContentType): (ContentType, HttpEntity) = {
    val format = new OMOutputFormat()
    contentType.charsetOption.foreach(charset => format.setCharSetEncoding(charset.value))
    val out = new ByteArrayOutputStream()
    message.serialize(out, format)
    (contentType, new ByteArrayEntity(out.toByteArray))
  }
}
