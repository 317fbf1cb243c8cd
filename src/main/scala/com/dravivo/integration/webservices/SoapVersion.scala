package com.dravivo.integration.webservices

import akka.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes}
import com.dravivo.integration.model.webservices.ModelSoapVersion
import javax.xml.soap.SOAPConstants

/** A SOAP version as sent and read: its javax.xml.soap protocol name and the content type of its messages. */
sealed abstract class SoapVersion(val modelSoapVersion: ModelSoapVersion, val protocol: String, val contentType: ContentType)

object SoapVersion {
  case object Soap11 extends SoapVersion(ModelSoapVersion.SOAP11, SOAPConstants.SOAP_1_1_PROTOCOL,
    ContentType(MediaTypes.`text/xml`, HttpCharsets.`UTF-8`))
  case object Soap12 extends SoapVersion(ModelSoapVersion.SOAP12, SOAPConstants.SOAP_1_2_PROTOCOL,
    ContentType(MediaTypes.`application/soap+xml`, HttpCharsets.`UTF-8`))

  def apply(modelSoapVersion: ModelSoapVersion): SoapVersion = modelSoapVersion match {
    case ModelSoapVersion.SOAP11 => Soap11
    case ModelSoapVersion.SOAP12 => Soap12
  }
}
