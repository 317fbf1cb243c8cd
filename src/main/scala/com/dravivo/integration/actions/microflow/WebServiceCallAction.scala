/*
 * Sends a SOAP request built with Axiom from the action's model and reads one value back from the
 * answer. Each factory from the companion lazily creates one logging HTTP client and shares it
 * with the actions it creates. Each execute finds the imported web service by qualified name and
 * builds the envelope with the factory for that service's SOAP version. It also evaluates the
 * parameters and the timeout, then hands the envelope and location to ApacheHttpPost and
 * CallWebService. A failure in either becomes a MicroflowException naming the operation. The
 * answer is parsed only when the result is stored in a variable.
 */
package com.dravivo.integration.actions.microflow

import java.io.StringReader
import java.net.URI
import java.nio.charset.StandardCharsets
import javax.xml.parsers.SAXParserFactory

import com.dravivo.basis.value.{BooleanValue, DecimalValue, DravivoValue, LongValue, StringValue}
import com.dravivo.http.{HttpHeaders, LoggableHttpClient}
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.{ModelSimpleRequestHandling, ModelWebServiceCallAction}
import com.dravivo.integration.model.webservices.{ModelImportedWebService, ModelSoapVersion}
import com.dravivo.integration.webservices.call.ImportedService
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import org.apache.axiom.om.{OMAbstractFactory, OMNamespace}
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClients

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}
import scala.xml.{Elem, XML}

/**
 * The call web service action: sends the operation of the imported web service as a SOAP request
 * (each simple parameter mapping an element named by the parameter, holding its argument, a
 * microflow expression) to the location (an expression), waits at most the timeout (an expression,
 * seconds; default 300) and, when the result is stored in a variable, gives the text of the answer
 * element's first child (or of the answer element) as the variable's type. A SOAP fault or an
 * answer other than 2xx fails the action.
 */
object WebServiceCallAction {

  /**
   * Used when the timeout expression is null or blank. It is multiplied by 1000 into milliseconds.
   */
  private val DefaultTimeoutSeconds = 300

  def apply(integration: InternalIntegration): TypedActionFactory[ModelWebServiceCallAction] =
    new TypedActionFactory[ModelWebServiceCallAction] {
      // The client is created on the first create call. Every action from this factory shares it,
      // and it logs through the web services log node.
      private lazy val httpClient =
        new LoggableHttpClient(integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName), HttpClients.custom().useSystemProperties().build())

      override def create(model: ModelWebServiceCallAction): MicroflowAction = new WebServiceCallAction(integration, model, httpClient)
    }
}

class WebServiceCallAction(integration: InternalIntegration, model: ModelWebServiceCallAction, httpClient: LoggableHttpClient) extends MicroflowAction {

  private val parser = ExpressionParser(integration.component)

  private val resultHandling = Option(model.getResultHandling)

  override def getName: String = "WebServiceCallAction"

  override def getOutputVariableName: String =
    resultHandling.filter(_.getStoreInVariable).flatMap(r => Option(r.getOutputVariableName)).getOrElse("")

  /**
   * This runs on every execute. It takes the first document whose qualified name equals the
   * model's reference, and an unknown name fails the action.
   */
  private def importedService(microflow: Microflow): ImportedService =
    integration.model.documents(classOf[ModelImportedWebService])
      .find(_.getQualifiedName == model.getImportedWebService)
      .map(ImportedService(_))
      .getOrElse(throw new MicroflowException(microflow.getContext, s"Unknown imported web service '${model.getImportedWebService}'"))

  /**
   * A null or blank expression gives None, so the timeout falls back to its default and a
   * parameter element stays empty.
   */
  private def evaluate(expression: String, microflow: Microflow): Option[DravivoValue] =
    Option(expression).filter(_.trim.nonEmpty).flatMap(new MicroflowExpression(_, parser).evaluate(Some(microflow)))

  override def execute(microflow: Microflow): ReturnValue = {
    val context = microflow.getContext
    val service = importedService(microflow)
    val location = Option(model.getLocation).flatMap(new MicroflowExpression(_, parser).evaluateToString(Some(microflow)))
      .filter(_.trim.nonEmpty)
      .getOrElse(throw new MicroflowException(context, "The web service call has no location."))

    // The SOAP version picks the Axiom factory, and with it the envelope's namespace.
    val factory = service.soapVersion.modelSoapVersion match {
      case ModelSoapVersion.SOAP11 => OMAbstractFactory.getSOAP11Factory
      case ModelSoapVersion.SOAP12 => OMAbstractFactory.getSOAP12Factory
    }
    val envelope = factory.getDefaultEnvelope
    // The operation element has no namespace and sits directly under the SOAP Body.
    val operation = factory.createOMElement(model.getOperationName, null: OMNamespace, envelope.getBody)
    // Only a simple request handling contributes parameters. With any other handling, or none, the
    // operation element has no children.
    Option(model.getRequestBodyHandling).collect { case simple: ModelSimpleRequestHandling => simple }.toVector
      .flatMap(_.getParameterMappings.asScala)
      .foreach { mapping =>
        // toPlainString avoids exponent notation, so a decimal 1E+3 is sent as "1000". Values such
        // as objects or lists fail the action.
        val value = evaluate(mapping.getArgument, microflow).map {
          case StringValue(s) => s
          case LongValue(l) => l.toString
          case DecimalValue(d) => d.toPlainString
          case BooleanValue(b) => b.toString
          case other => throw new MicroflowException(context, s"The web service call can't send $other as ${mapping.getParameterName}.")
        }
        // The element is created even when the argument gives no value, and it then stays empty,
        // for example <quantity/>.
        val element = factory.createOMElement(mapping.getParameterName, null: OMNamespace, operation)
        value.foreach(element.setText)
      }

    // Timeout rules match the REST action: a long is used as it is and a decimal is truncated, so
    // 30.7 becomes 30 seconds. Any other value fails the action.
    val timeout = evaluate(model.getRequestTimeOutExpression, microflow).map {
      case LongValue(seconds) => seconds.toInt
      case DecimalValue(seconds) => seconds.intValue
      case other => throw new MicroflowException(context, s"The timeout of the web service call gives no number but $other.")
    }.getOrElse(WebServiceCallAction.DefaultTimeoutSeconds) * 1000

    // Building the post and calling the service are chained as Try. A failure in either step
    // surfaces as one MicroflowException with the underlying message.
    val response = ApacheHttpPost(service, new URI(location.trim), HttpHeaders(), model.getOperationName, envelope).flatMap { request =>
      request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
      CallWebService(httpClient, request, service.soapVersion)
    } match {
      case Success(r) => r
      case Failure(e) => throw new MicroflowException(context, s"The call of ${model.getOperationName} at $location failed: ${e.getMessage}")
    }

    resultHandling.filter(_.getStoreInVariable) match {
      case Some(handling) =>
        // The content is decoded as UTF-8 whatever charset the answer declares. No content gives
        // an empty string.
        val body = response.content.map(s => new String(s.readAllBytes(), StandardCharsets.UTF_8)).getOrElse("")
        val parserFactory = SAXParserFactory.newInstance()
        // Without namespace awareness, scala.xml keeps the prefix apart from the label, so "Body"
        // matches soap:Body and env:Body alike.
        parserFactory.setNamespaceAware(false)
        // DOCTYPE declarations are rejected, so an answer carrying a DTD fails to parse.
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val xml = XML.withSAXParser(parserFactory.newSAXParser()).load(new StringReader(body))
        // The answer element is the first element child of Body, and whitespace text nodes are
        // skipped. A Body without element children fails the action.
        val answer = (xml \ "Body").flatMap(_.child.collect { case e: Elem => e }).headOption
          .getOrElse(throw new MicroflowException(context, s"The answer of ${model.getOperationName} has no body."))
        // For example, <getPriceResponse><price>12.5</price></getPriceResponse> gives "12.5". An
        // answer element without child elements gives its own text. The result is trimmed either
        // way.
        val text = answer.child.collectFirst { case e: Elem => e.text }.getOrElse(answer.text).trim
        Option(handling.getVariableType).getOrElse("String") match {
          case "String" => Result(StringValue(text))
          // Integer and Long both become a LongValue. Conversions throw on text that does not fit,
          // so "12.5" as Long throws. toBoolean accepts only true or false, ignoring case.
          case "Integer" | "Long" => Result(LongValue(text.toLong))
          case "Decimal" => Result(DecimalValue(new java.math.BigDecimal(text)))
          case "Boolean" => Result(BooleanValue(text.toBoolean))
          case other => throw new MicroflowException(context, s"The web service call can't store its answer as $other.")
        }
      case None => Result.empty
    }
  }
}
