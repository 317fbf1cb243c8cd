package com.dravivo.integration.data.odata

import com.dravivo.http.{HttpHeaders, HttpLocation, UnauthorizedHttpResponse}
import com.dravivo.http.configuration.InternalProxyConfiguration
import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataVersion}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/**
 * A consumed OData service as requests are sent to it: its service root, OData version, request
 * timeout (seconds), the headers sent with every request, the proxy requests go through and the
 * remote entities of its local entities (by local entity name).
 */
final case class ConsumedODataService(qualifiedName: String, serviceUrl: HttpLocation, oDataVersion: ModelODataVersion,
                                      timeout: Int, headers: HttpHeaders, headersMicroflow: Option[HeaderMicroflowDefinition],
                                      proxyConfiguration: InternalProxyConfiguration, oDataEntities: Map[String, ODataEntity]) {

  /** The headers the headers microflow gives for a request (the 401 answer when it is tried again); None without one. */
  def httpHeadersByMicroflow(context: IContext, response: Option[UnauthorizedHttpResponse]): Option[HttpHeaders] =
    headersMicroflow.map(definition => HttpHeaders(context, definition.execute(context, response)))

  /** The URL of the entity set with the query options (already encoded). */
  def entitySetUrl(entitySet: String, query: Map[String, String]): String = {
    val root = if (serviceUrl.location.endsWith("/")) serviceUrl.location else serviceUrl.location + "/"
    val options = query.toSeq.sortBy(_._1).map { case (name, value) => s"$name=${value.toEncodedUrl}" }
    root + entitySet + (if (options.isEmpty) "" else options.mkString("?", "&", ""))
  }
}

object ConsumedODataService {
  /**
   * The service of the model document; location, when given, replaces the model's service URL (the
   * setting ODataServiceLocations: qualified service name -> URL). Header values are evaluated
   * outside a microflow (constants and literals).
   */
  def apply(model: ModelConsumedODataService, location: Option[String], evaluateHeader: String => String,
            headersMicroflow: String => HeaderMicroflowDefinition, proxyConfiguration: InternalProxyConfiguration): ConsumedODataService =
    ConsumedODataService(
      model.getQualifiedName,
      HttpLocation(location.orElse(Option(model.getServiceUrl))),
      model.getODataVersion,
      model.getTimeoutSeconds,
      HttpHeaders(model.getHeaderEntries.asScala.toVector.map(entry => entry.getKey -> evaluateHeader(entry.getValue))),
      Option(model.getHeadersMicroflow).filter(_.nonEmpty).map(headersMicroflow),
      proxyConfiguration,
      ODataEntity.byLocalEntity(model.getEntities.asScala.toSeq))
}
