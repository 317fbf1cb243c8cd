/*
 * Turns one parsed SOAP request body into a microflow call and writes the SOAP 1.1 answer straight
 * to the runtime response. executeOperation resolves the operation and turns each parameter's text
 * into a value. It runs the microflow in the call context's IContext and hands the result to
 * write, which serialises it through an XMLStreamWriterWrapper. writeObject and the companion's
 * text share the formatting of objects and values. The call context is closed in every outcome, so
 * a session opened for the call ends here.
 */
package com.dravivo.integration.webservices.publish.handling

import java.util.Date

import com.dravivo.basis.value._
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.{ModelPublishedOperation, ModelVersionedService}
import com.dravivo.integration.service.rest.microflowarguments.RestMicroflowArguments
import com.dravivo.integration.service.rest.microflowresulthandling.RestMicroflowResultHandler
import com.dravivo.integration.webservices.publish.WebServiceOperationCallContextImpl
import com.dravivo.integration.xml.XMLStreamWriterWrapper
import com.dravivo.integration.xml.XmlNamespaces.SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import javax.xml.stream.XMLStreamException
import org.apache.axiom.om.{OMElement, OMException}
import org.apache.axiom.soap.SOAPBody

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Runs the operation a SOAP body asks for: the body's element names the operation, its child
 * elements give the parameters (by name; a missing one is empty). The microflow's result is answered
 * in "<Operation>Response" as "Result": text for a primitive value, the "ID" and attributes of an
 * object as elements, a list as one element per object. A request the service can't read is a
 * Client fault.
 */
class WebServiceCallBodyProcessor(integration: InternalIntegration) {

  import WebServiceCallBodyProcessor._

  def executeOperation(response: IMxRuntimeResponse, soapBody: SOAPBody, service: ModelVersionedService, callContext: WebServiceOperationCallContextImpl): Unit =
    try {
      val operationElement = Option(soapBody.getFirstElement)
        .getOrElse(throw new WebserviceException("Client", "The SOAP body names no operation."))
      val operationName = operationElement.getLocalName
      val operation = service.getOperations.asScala.find(_.getName == operationName)
        .getOrElse(throw new WebserviceException("Client", s"Unknown operation '$operationName' of web service '${service.serviceName}'."))
      val context = callContext.context
      // Parameters match child elements by local name only, so prefixes and namespaces are
      // ignored. The first matching child wins, and empty text counts as absent, giving None for
      // that microflow parameter.
      val arguments = operation.getParameters.asScala.map { parameter =>
        val text = operationElement.getChildElements.asScala.collectFirst {
          case child: OMElement if child.getLocalName == parameter.getName => child.getText
        }.filter(_.nonEmpty)
        parameter.getMicroflowParameter -> text.map(value(context, parameter.getName, parameter.getDataType, _))
      }.toMap
      val result = integration.executeMicroflow(context, operation.getMicroflow, arguments, holdVariables = false)
      write(response, service, operation, result, context)
    } catch {
      // the body is parsed as it is read: a malformed body shows here
      case e: OMException if Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[XMLStreamException]) =>
        // Only an OMException with an XMLStreamException somewhere in its cause chain is turned
        // into a Client fault. Other OMExceptions and all other failures pass through unchanged.
        throw new WebserviceException("Client", "Error parsing SOAP request", e)
    } finally callContext.close()

  /**
   * Parses with the REST argument parser for the parameter's model data type. Any parse failure
   * becomes a Client fault that quotes the text and the parameter name and keeps the parse error
   * as its cause.
   */
  private def value(context: IContext, name: String, dataType: String, text: String): DravivoValue =
    Try(RestMicroflowArguments.parse(integration, context, integration.core.createDataType(dataType), text)) match {
      case Success(v) => v
      case Failure(e) => throw new WebserviceException("Client", s"Invalid value '$text' for parameter '$name'.", e)
    }

  private def write(response: IMxRuntimeResponse, service: ModelVersionedService, operation: ModelPublishedOperation, result: Option[DravivoValue], context: IContext): Unit = {
    response.setContentType("text/xml; charset=utf-8")
    response.setStatus(200)
    val writer = response.getWriter
    val xml = new XMLStreamWriterWrapper(integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName), "\uFFFD", writer)
    // The answer is always a SOAP 1.1 envelope, whatever the request's version. The response
    // element sits in the service namespace under the prefix tns.
    xml.writeStartDocument("UTF-8", "1.0")
      .writeStartElement("soap", "Envelope", SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE)
      .writeNamespace("soap", SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE)
      .writeStartElement("soap", "Body", SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE)
      .writeStartElement("tns", operation.getName + "Response", serviceNamespace(service))
      .writeNamespace("tns", serviceNamespace(service))
    // An empty result leaves the response element without a Result child.
    result.foreach { r =>
      xml.writeStartElement("Result")
      r match {
        case ObjectValue(o, _) => writeObject(xml, o, context)
        case ListValue(list, _) => list.asScala.foreach { o =>
          // Each list element is named by the last dot-separated part of the object's type, e.g.
          // type Sales.Order gives an Order element.
          xml.writeStartElement(o.getType.split('.').last)
          writeObject(xml, o, context)
          xml.writeEndElement()
        }
        case p: PrimitiveValue => xml.writeCharacters(text(p.value))
        // Any other kind of value leaves Result empty.
        case _ =>
      }
      xml.writeEndElement()
    }
    // Closes the response element, Body and Envelope in that order, matching the three starts
    // above.
    xml.writeEndElement().writeEndElement().writeEndElement().writeEndDocument()
    xml.close()
    // The response writer is flushed only after the XML writer is closed, so all written XML
    // reaches the response.
    writer.flush()
  }

  private def writeObject(xml: XMLStreamWriterWrapper, o: IDravivoObject, context: IContext): Unit = {
    // ID comes first, then the attributes in the same sorted, binary-free order the REST JSON
    // answer uses.
    xml.writeStartElement("ID").writeCharacters(o.getId.toLong.toString).writeEndElement()
    RestMicroflowResultHandler.attributes(o, context).foreach {
      // An empty attribute is written as an empty element rather than left out.
      case (name, null) => xml.writeStartElement(name).writeEndElement()
      case (name, v) => xml.writeStartElement(name).writeCharacters(text(v)).writeEndElement()
    }
  }
}

object WebServiceCallBodyProcessor {

  /** The namespace of the answers of a service. */
  def serviceNamespace(service: ModelVersionedService): String = s"http://www.dravivo.com/${service.serviceName}"

  /**
   * Dates use DateTimeValue's text, and decimals are written as plain digits (1E+3 becomes 1000).
   * Anything else uses String.valueOf.
   */
  private def text(value: Any): String = value match {
    case date: Date => DateTimeValue(date).mkString
    case decimal: java.math.BigDecimal => decimal.toPlainString
    case other => String.valueOf(other)
  }
}
