package com.dravivo.integration.data.odata

import com.dravivo.http.{HttpHeaders, UnauthorizedHttpResponse}
import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataVersion}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/**
 * A consumed OData service as requests are sent to it: its service root (ending in "/"), OData
 * version, request timeout (seconds) and the headers sent with every request.
 */
final case class ConsumedODataService(qualifiedName: String, serviceUrl: String, oDataVersion: ModelODataVersion,
                                      timeout: Int, headers: HttpHeaders, headersMicroflow: Option[HeaderMicroflowDefinition] = None) {

  /** The headers the headers microflow gives for a request (the 401 answer when it is tried again); None without one. */
  def httpHeadersByMicroflow(context: IContext, response: Option[UnauthorizedHttpResponse]): Option[HttpHeaders] =
    headersMicroflow.map(definition => HttpHeaders(context, definition.execute(context, response)))

  /** The URL of the entity set with the query options (already encoded). */
  def entitySetUrl(entitySet: String, query: Map[String, String]): String = {
    val root = if (serviceUrl.endsWith("/")) serviceUrl else serviceUrl + "/"
    val options = query.toSeq.sortBy(_._1).map { case (name, value) => s"$name=${encode(value)}" }
    root + entitySet + (if (options.isEmpty) "" else options.mkString("?", "&", ""))
  }

  private def encode(value: String): String =
    java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20")
}

object ConsumedODataService {
  /**
   * The service of the model document; location, when given, replaces the model's service URL (the
   * setting ODataServiceLocations: qualified service name -> URL). Header values are evaluated
   * outside a microflow (constants and literals).
   */
  def apply(model: ModelConsumedODataService, location: Option[String], evaluateHeader: String => String,
            headersMicroflow: String => HeaderMicroflowDefinition): ConsumedODataService =
    ConsumedODataService(
      model.getQualifiedName,
      location.orElse(Option(model.getServiceUrl)).map(_.trim).getOrElse(""),
      model.getODataVersion,
      model.getTimeoutSeconds,
      HttpHeaders(model.getHeaderEntries.asScala.toVector.map(entry => entry.getKey -> evaluateHeader(entry.getValue))),
      Option(model.getHeadersMicroflow).filter(_.nonEmpty).map(headersMicroflow))
}
