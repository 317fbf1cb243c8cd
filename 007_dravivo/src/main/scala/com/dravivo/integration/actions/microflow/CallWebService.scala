/*
 * Runs a prepared SOAP POST and turns the outcome into a Try. A 500 response whose body parses as
 * XML containing Body/Fault fails with a SOAPFaultException built by SAAJ. Any other status
 * outside 200–299 fails with a WebserviceException naming the code and reason. Otherwise the
 * response itself is returned. The fault check runs before the status check, so a 500 carrying a
 * fault reports the fault rather than the bare status.
 */
package com.dravivo.integration.actions.microflow

import java.io.InputStream
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import javax.xml.soap.{MessageFactory, MimeHeaders}
import javax.xml.ws.soap.SOAPFaultException

import com.dravivo.http.{HttpResponseImpl, LoggableHttpClient}
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.util.AutoCloseableUtil._
import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.integration.webservices.SoapVersion
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.EnglishReasonPhraseCatalog

import scala.util.{Failure, Success, Try}
import scala.xml.XML

/**
  * Web service invocation, taking the actual call, the response (SOAP fault), and the response code into account.
  */
object CallWebService {
  def apply(httpClient: LoggableHttpClient, request: HttpPost, soapVersion: SoapVersion): Try[HttpResponseImpl] = {
    // Try catches exceptions from execute, such as connection errors, so they surface as a Failure
    // instead of being thrown.
    Try(httpClient.execute(request)).flatMap(response => {
      validateStatusCode(response.statusCode, Some(response.reasonPhrase), soapVersion, response.content).map(_ => response)
    })
  }

  protected def validateStatusCode(statusCode: Int, reasonPhrase: Option[String], soapVersion: SoapVersion, responseStream: Option[InputStream]): Try[Unit] = {
    soapFaultStream(statusCode, responseStream) match {
      // The stream returned by soapFaultStream is passed to soapFaultFailure through the using
      // helper.
      case Some(soapStream) => using(soapStream)(soapFaultFailure(statusCode, soapVersion, _))
      // This branch also catches a 500 whose body is missing, is not XML, or has no Fault, for
      // example 500 with an HTML page.
      case None if statusCode < 200 || statusCode >= 300 => statusCodeFailure(statusCode, reasonPhrase)
      case None => Success(())
    }
  }

  /**
   * Only status 500 is inspected. The body is read into a string for the parse check, and the
   * paired stream is what soapFaultFailure later parses.
   */
  private def soapFaultStream(statusCode: Int, responseStream: Option[InputStream]): Option[InputStream] = {
    responseStream.collect({
      case stream if statusCode == 500 =>
        stream.mkStringWithStream match {
          case (soapString, soapStream) =>
            Try {
              // SOAP messages carry no DTD, so refuse one to keep external entities from being resolved
              val parserFactory = SAXParserFactory.newInstance()
              parserFactory.setNamespaceAware(false)
              // Any DOCTYPE makes parsing throw, and the body is then treated as not being a
              // fault.
              parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
              XML.withSAXParser(parserFactory.newSAXParser()).loadString(soapString)
            } match {
              // A parse failure or a missing Body/Fault gives None, so the caller falls through to
              // the status-code check.
              case Success(soapXml) if (soapXml \ "Body" \ "Fault").nonEmpty => Some(soapStream)
              case _ => None
            }
        }
    }).flatten
  }

  private def statusCodeFailure(statusCode: Int, reasonPhrase: Option[String]): Try[Unit] = {
    // apply always passes Some, so the English catalog is used only when the reason is None. For
    // example, 503 gives "Service Unavailable".
    val actualReasonPhrase = reasonPhrase.getOrElse(EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH))

    Failure(new WebserviceException(
      "Server",
      s"The server sent HTTP status code $statusCode: $actualReasonPhrase"
    ))
  }

  private def soapFaultFailure(statusCode: Int, soapVersion: SoapVersion, faultStream: InputStream) = {
    // The protocol from soapVersion picks the SOAP 1.1 or 1.2 factory used to parse the fault.
    val messageFactory: MessageFactory = MessageFactory.newInstance(soapVersion.protocol)
    val soapFault = messageFactory.createMessage(new MimeHeaders, faultStream).getSOAPBody.getFault
    Failure(new SOAPFaultException(soapFault))
  }
}
