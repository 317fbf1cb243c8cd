/*
 * Runs an outgoing REST call from a microflow. The companion builds one lazily created Apache HTTP
 * client, and every action it creates shares that client. Each action evaluates its location,
 * headers, credentials, body and timeout against the running microflow. It then sends the request
 * synchronously and reads the whole answer into memory. The response is closed in a finally block,
 * and the bytes become the action's result. The body function is chosen once per action from the
 * model, so only the values that change per call are evaluated on each execute.
 */
package com.dravivo.integration.actions.microflow

import java.nio.charset.{Charset, StandardCharsets}
import java.util.Base64

import com.dravivo.basis.value.{DecimalValue, LongValue, StringValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.actions.ImportMappingResult
import com.dravivo.integration.http.HttpBody
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression, StringTemplate}
import com.dravivo.integration.model.microflows.ModelRestCallAction
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.util.EntityUtils

import scala.jdk.CollectionConverters._

/**
 * The call REST service action: sends a request to the location of the action's HTTP configuration
 * (a string template evaluated in the microflow) with its method, headers (values are microflow
 * expressions), basic authentication and body (the request handling: a template, a binary
 * expression, an export mapping or form data), waits at most the timeout (an expression, seconds;
 * default 300) and gives the answer as the result handling says: imported with an import mapping,
 * or as text. An answer other than 2xx fails the action with its status.
 */
object RestCallAction {

  /**
   * This default applies when the model gives no timeout expression or only a blank one. It is in
   * seconds, so execute turns 300 into 300000 milliseconds.
   */
  private val DefaultTimeoutSeconds = 300

  /**
   * The client is lazy, so it is built only when the first action is created. useSystemProperties
   * makes it follow the JVM's proxy and TLS system properties.
   */
  private lazy val httpClient: CloseableHttpClient = HttpClients.custom().useSystemProperties().build()

  def apply(integration: InternalIntegration): TypedActionFactory[ModelRestCallAction] =
    new TypedActionFactory[ModelRestCallAction] {
      // Every action created here gets the same shared client.
      override def create(model: ModelRestCallAction): MicroflowAction = new RestCallAction(integration, model, httpClient)
    }
}

class RestCallAction(integration: InternalIntegration, model: ModelRestCallAction, httpClient: CloseableHttpClient) extends MicroflowAction {

  private val parser = ExpressionParser(integration.component)

  private val configuration = model.getHttpConfiguration

  /**
   * This is picked once from the request handling. When the model has none, the function always
   * gives None, so execute sends no entity and sets no Content-Type.
   */
  private val body: Microflow => Option[HttpBody] =
    Option(model.getRequestHandling).map(HttpBody.fromRequestHandling(_, parser, integration)).getOrElse((_: Microflow) => None)

  private val resultHandling = Option(model.getResultHandling)

  override def getName: String = "RestCallAction"

  /**
   * Gives an empty string when there is no result handling, when the answer is not stored in a
   * variable, or when no output variable is named.
   */
  override def getOutputVariableName: String =
    resultHandling.filter(_.getStoreInVariable).flatMap(r => Option(r.getOutputVariableName)).getOrElse("")

  /**
   * A null expression gives None. Otherwise the result is the expression's string value, which may
   * itself be None.
   */
  private def evaluate(expression: String, microflow: Microflow): Option[String] =
    Option(expression).flatMap(new MicroflowExpression(_, parser).evaluateToString(Some(microflow)))

  override def execute(microflow: Microflow): ReturnValue = {
    val context = microflow.getContext
    // The template takes precedence over the plain location expression. A result that is only
    // whitespace counts as no location, so the action fails before any request is built.
    val location = Option(configuration.getCustomLocationTemplate).flatMap(StringTemplate(_, parser).evaluate(Some(microflow)))
      .orElse(evaluate(configuration.getCustomLocation, microflow))
      .filter(_.trim.nonEmpty)
      .getOrElse(throw new MicroflowException(context, "The REST call has no location."))
    val method = Option(configuration.getNewHttpMethod).getOrElse(ModelHttpMethod.GET)
    val request = RequestBuilder.create(method.stringValue).setUri(location.trim)
    // addHeader keeps headers that share a name. The later setHeader calls for Authorization and
    // Content-Type replace any header of that name added here.
    HttpHeaders(configuration.getHeaderEntries.asScala.toVector, parser, Some(microflow)).foreach { case (name, value) => request.addHeader(name, value) }
    if (configuration.getUseAuthentication) {
      val user = evaluate(configuration.getHttpAuthenticationUserName, microflow).getOrElse("")
      val password = evaluate(configuration.getAuthenticationPassword, microflow).getOrElse("")
      // A missing user or password becomes an empty string. For example, user "a" with password
      // "b" encodes "a:b" to "YTpi".
      request.setHeader("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(StandardCharsets.UTF_8)))
    }
    body(microflow).foreach { b =>
      request.setEntity(b.toEntity)
      // Content-Type is set only when the body names one.
      b.contentType.foreach(request.setHeader(HttpHeaders.`Content-Type`, _))
    }
    // The seconds are converted before the multiplication by 1000. A whole number is used as it
    // is, and a decimal is truncated by intValue, so 2.9 becomes 2. No value, or a non-number,
    // fails the action.
    val timeout = Option(model.getRequestTimeOutExpression).filter(_.trim.nonEmpty)
      .map(new MicroflowExpression(_, parser).evaluate(Some(microflow)) match {
        case Some(LongValue(seconds)) => seconds.toInt
        case Some(DecimalValue(seconds)) => seconds.intValue
        case other => throw new MicroflowException(context, s"The timeout of the REST call gives no number but $other.")
      }).getOrElse(RestCallAction.DefaultTimeoutSeconds) * 1000
    request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())

    // The call is synchronous. Exceptions from execute propagate to the microflow as they are.
    val response = httpClient.execute(request.build())
    try {
      val status = response.getStatusLine
      // The entity is read fully before the status check, so its stream is consumed. With no
      // entity, the content is an empty array.
      val content = Option(response.getEntity).map(EntityUtils.toByteArray).getOrElse(Array.emptyByteArray)
      // Only 2xx passes. For example, 204 gives an empty result or empty text, and 302 fails the
      // action.
      if (status.getStatusCode < 200 || status.getStatusCode >= 300)
        throw new MicroflowException(context, s"The REST call to $location failed: ${status.getStatusCode} ${status.getReasonPhrase}")
      resultHandling match {
        // An import mapping wins over storing the answer as text. A mapping that produces no
        // object gives an empty result.
        case Some(handling) if handling.getImportMappingCall != null =>
          ImportMappingResult(integration, microflow, new java.io.ByteArrayInputStream(content), handling, isValidationRequired = false)
            .get.map(Result(_)).getOrElse(Result.empty)
        case Some(handling) if handling.getStoreInVariable =>
          Option(handling.getVariableType).getOrElse("String") match {
            case "String" =>
              // The charset comes from the response's Content-Type when it names one, and is UTF-8
              // otherwise.
              val charset = Option(response.getEntity).flatMap(e => Option(ContentType.get(e))).flatMap(t => Option(t.getCharset))
                .getOrElse(StandardCharsets.UTF_8: Charset)
              Result(StringValue(new String(content, charset)))
            case other => throw new MicroflowException(context, s"The REST call can't store its answer as $other.")
          }
        // Without a result handling, or one that neither imports nor stores, the answer is
        // discarded.
        case _ => Result.empty
      }
    } finally response.close()
  }
}
