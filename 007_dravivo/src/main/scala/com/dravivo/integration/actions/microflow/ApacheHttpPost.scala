/*
 * Builds the Apache HTTP POST for a SOAP call to an imported service. The body is MTOM-encoded
 * when the service enables MTOM and MtomRequest yields a content type and entity; otherwise
 * NonMtomRequest encodes it. Headers for the SOAP version are set first, then the caller's headers
 * are added on top, and the request comes back wrapped in Success.
 */
package com.dravivo.integration.actions.microflow

import java.net.URI

import akka.http.scaladsl.model.{ContentType, MediaType, MediaTypes}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.webservices.SoapVersion
import com.dravivo.integration.webservices.call.{ImportedService, MtomRequest, NonMtomRequest}
import org.apache.axiom.om.OMElement
import org.apache.http.HttpEntity
import org.apache.http.client.methods.HttpPost

import scala.util.{Success, Try}

object ApacheHttpPost {
  def apply(importedService: ImportedService, location: URI, httpHeaders: HttpHeaders, soapAction: String, message: OMElement): Try[HttpPost] = {
    val request = new HttpPost(location)

    // MtomRequest returns an Option, so when it yields None the request falls back to the non-MTOM
    // encoding below.
    val mtomRequest: Option[(ContentType, HttpEntity)] = importedService.useMtom match {
      case true => MtomRequest(message, importedService.soapVersion.contentType)
      case _ => None
    }

    val (contentType, entity) = mtomRequest.getOrElse(NonMtomRequest(message, importedService.soapVersion.contentType))

    // setHeader replaces any header of the same name, so these SOAP headers are set before the
    // caller's headers.
    headers(contentType, soapAction, importedService.soapVersion).foreach({
      case (key, value) => request.setHeader(key, value)
    })

    // addHeader appends rather than replaces, so a caller header whose name matches a SOAP header
    // is sent in addition to it.
    httpHeaders.foreach({
      case (key, value) => request.addHeader(key, value)
    })

    request.setEntity(entity)

    Success(request)
  }

  private def headers(messageContentType: ContentType, soapAction: String, soapVersion: SoapVersion): HttpHeaders = {
    def accept(mediaTypes: Seq[MediaType]): String = {
      mediaTypes
        .map(_.value)
        .mkString(", ")
    }

    // SOAP 1.1 sends the action as a quoted SOAPAction header, so "urn:op" becomes "\"urn:op\"".
    // SOAP 1.2 sends it as an action parameter on Content-Type instead.
    soapVersion.modelSoapVersion match {
      case ModelSoapVersion.SOAP11 => new HttpHeaders(Vector(
        HttpHeaders.SOAPAction -> s""""$soapAction"""",
        HttpHeaders.Accept -> accept(Seq(MediaTypes.`text/xml`, MediaTypes.`multipart/related`)),
        HttpHeaders.`Content-Type` -> messageContentType.value
      ))
      case ModelSoapVersion.SOAP12 => new HttpHeaders(Vector(
        HttpHeaders.Accept -> accept(Seq(MediaTypes.`application/soap+xml`, MediaTypes.`multipart/related`)),
        HttpHeaders.`Content-Type` -> s"""$messageContentType; action="$soapAction""""
      ))
    }
  }
}
