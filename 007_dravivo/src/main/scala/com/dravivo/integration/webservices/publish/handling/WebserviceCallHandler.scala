package com.dravivo.integration.webservices.publish.handling

import java.nio.charset.StandardCharsets

import akka.http.scaladsl.model.ContentTypes
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.requesthandlers.SetRequestResponse
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.MxRuntimeResponseUtil._
import com.dravivo.integration.util.AutoCloseableUtil
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.xml.XmlNamespaces.{SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE, XSD_SCHEMA_NAMESPACE, XSI_2001_SCHEMA_NAMESPACE}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import javax.xml.stream.{FactoryConfigurationError, XMLStreamException}
import org.apache.axiom.om.OMXMLBuilderFactory

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class WebserviceCallHandler(integration: InternalIntegration, xmlStreamReaderFactory: XMLStreamReaderFactory, publishedServices: Map[String, Map[Int, ModelVersionedService]]) extends RequestHandler {

  logger = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)

  // Incoming request from a consumer
  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    response setCharacterEncoding StandardCharsets.UTF_8.toString
    try {
      if (path.isNullOrEmpty || path == "/") {
        throw new WebserviceException("Client", "Service name should be specified")
      } else {
        val parts = path.split("/")
        val isOld = parts.length == 1
        handleSoapRequest(request, response, parts(0), if (isOld) 0 else Try(parts(1).toInt).getOrElse(throw new WebserviceException("Client", s"Unknown service version '${parts(1)}'")))
      }
    } catch {
      case e: WebserviceException =>
        if (e.getFaultCode == "Client") {
          logger.debug("Exception occurred while processing webservice request", e)
        } else {
          logger.error("Exception occurred while processing webservice request", e)
        }
        writeFault(response, e.getFaultCode, e.getFaultString, Option(e.getFaultActor), Option(e.getDetail));
      case e: Exception =>
        val message = "Exception occurred while processing webservice request"
        logger.error(message, e)
        writeFault(response, "Server", message, None, None)
    }
  }

  private def throwUnknownServiceName(serviceName: String): Nothing =
    throw new WebserviceException("Client", s"Unknown service '$serviceName'")

  private def throwUnknownServiceVersion(serviceVersion: Int): Nothing =
    throw new WebserviceException("Client", s"Unknown service version '$serviceVersion'")

  private def handleSoapRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, serviceName: String, serviceVersion: Int): Unit = {
    try {
      val publishedService =
        publishedServices
          .get(serviceName)
          .fold(throwUnknownServiceName(serviceName))(serviceEntry => serviceEntry
            .get(serviceVersion)
            .fold(throwUnknownServiceVersion(serviceVersion))(identity))

      // Setup stream+reader
      val inputStream = getRequestStream(request, serviceName)
      val parser = xmlStreamReaderFactory.create(inputStream)
      val envelope = OMXMLBuilderFactory.createStAXSOAPModelBuilder(parser)

      val header = envelope.getSOAPEnvelope.getHeader match {
        case soapHeader if soapHeader != null =>
          Option(soapHeader)
        case _ =>
          None
      }

      new WebServiceCallHeaderProcessor(integration).withAuthentication(publishedService, header, context => {
        // Set custom response
        SetRequestResponse(request, response, context)

        // Start building body
        val soapBody = envelope.getSOAPEnvelope.getBody
        new WebServiceCallBodyProcessor(integration).executeOperation(response, soapBody, publishedService, context)
      })
    } catch {
      case e @ (_: XMLStreamException | _: java.io.IOException) =>
        throw new WebserviceException("Client", "Error parsing SOAP request", e)
      case e: FactoryConfigurationError =>
        throw new WebserviceException("Server", "Error parsing SOAP request", e)
    }

    if (logger.isDebugEnabled) {
      logger.debug(s"Web service request from ${request.getRemoteAddr} finished")
    }
  }

  private def getRequestStream(request: IMxRuntimeRequest, serviceName: String) = {
    if (logger.isDebugEnabled) {
      logger.debug(s"Incoming web service request from ${request.getRemoteAddr} for service '$serviceName'")
    }

    val inputStream = if (logger.isTraceEnabled) {
      val requestString = request.getRequestString
      logger.trace(s"Incoming web service request data: \n$requestString")
      request.getHttpServletRequest.getHeaderNames.asScala foreach { name =>
        logger.trace(s"Header $name: ${request.getHeader(name)}\n")
      }
      requestString.toInputStream
    } else request.getInputStream
    inputStream
  }

  def writeFault(response: IMxRuntimeResponse, faultCode: String, faultString: String, faultActor: Option[String], detail: Option[String]): Unit = {
    response.setContentType(ContentTypes.`text/xml(UTF-8)`)
    response.setStatus(500)

    val faultActorMessage = faultActor match {
      case Some(faultActor) =>
        <faultactor>{faultActor}</faultactor>
      case None =>
    }

    val detailMessage = detail match {
      case Some(detail) =>
        <detail>
          <mxsoapfaultdetail:message xmlns:mxsoapfaultdetail="http://www.dravivo.com/mxsoapfaultdetail">{detail}</mxsoapfaultdetail:message>
        </detail>
      case None =>
    }

    val soapFaultMessage =
      <soap:Envelope xmlns:xsd={XSD_SCHEMA_NAMESPACE} xmlns:xsi={XSI_2001_SCHEMA_NAMESPACE} xmlns:soap={SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE}>
        <soap:Header/>
        <soap:Body>
          <soap:Fault>
            <faultcode>{faultCode}</faultcode>
            <faultstring>{faultString}</faultstring>
            {faultActorMessage}
            {detailMessage}
          </soap:Fault>
        </soap:Body>
      </soap:Envelope>
    writeErrorMessage(response, scala.xml.Utility.trim(soapFaultMessage).toString, logger)
  }

  private def writeErrorMessage(response: IMxRuntimeResponse, message: String, logger: ILogNode) =
    AutoCloseableUtil
      .using(response.getWriter) { writer =>
        Try {
          writer.write(message)
          writer.flush()
        } match {
          case Failure(ex) =>
            logger.error("Could not write webservice error message", ex)
          case Success(_) =>
        }
      }
}
