package com.dravivo.integration.webservices.call

import java.io.ByteArrayOutputStream

import akka.http.scaladsl.model.{ContentType, MediaTypes}
import org.apache.axiom.om.{OMElement, OMOutputFormat}
import org.apache.http.HttpEntity
import org.apache.http.entity.ByteArrayEntity

/**
 * A SOAP message as an MTOM (XOP) multipart/related message, the root part in the given content
 * type; None when the multipart content type Axiom gives can't be read.
 */
object MtomRequest {
  def apply(message: OMElement, contentType: ContentType): Option[(ContentType, HttpEntity)] = {
    val format = new OMOutputFormat()
    format.setDoOptimize(true)
    format.setSOAP11(contentType.mediaType == MediaTypes.`text/xml`)
    contentType.charsetOption.foreach(charset => format.setCharSetEncoding(charset.value))
    val out = new ByteArrayOutputStream()
    message.serialize(out, format)
    ContentType.parse(format.getContentType).toOption.map(multipart => (multipart, new ByteArrayEntity(out.toByteArray)))
  }
}
