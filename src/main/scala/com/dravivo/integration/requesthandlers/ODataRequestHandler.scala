package com.dravivo.integration.requesthandlers

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import akka.stream.ActorMaterializer
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{ODataMetadataPath, ODataQueryPath, ODataServicePath}
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.ODataException
import com.dravivo.integration.rest.odata.ODataPathParser.ODataWrongPath
import com.dravivo.integration.rest.odata.serialization.ODataErrorRepresentation
import com.dravivo.integration.rest.odata.{OData4Version, ODataPathParser}
import com.dravivo.integration.rest.query.RestQueryHandler
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

import scala.util.{Failure, Success, Try}

/**
 * Serves the published OData services below the handler's path: the path names the service and
 * what is asked of it (RestQueryHandler answers it); a request that fails is answered with an OData
 * error in the service's format. Queries run with system rights (the services ask no login); a
 * method other than GET or HEAD is answered with 405.
 */
class ODataRequestHandler(integration: InternalIntegration, logger: ILogNode)(implicit materializer: () => ActorMaterializer)
  extends RequestHandler {

  private lazy val services = integration.model.oDataServices.toList

  private lazy val pathParser = new ODataPathParser(services)

  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    // "+" is a plus sign in an OData query, not a space; the parser reads the decoded text
    val query = Option(request.getHttpServletRequest.getQueryString).map(q => URLDecoder.decode(q.replace("+", "%2B"), StandardCharsets.UTF_8))
    val oDataPath = pathParser.parse(path.stripPrefix("/"), query)
    val service = oDataPath match {
      case ODataServicePath(s) => Some(s)
      case ODataMetadataPath(s) => Some(s)
      case p: ODataQueryPath => Some(p.service)
      case _ => services.find(s => path.stripPrefix("/").startsWith(s.getPath))
    }
    val context = integration.core.createSystemContext()
    val version = OData4Version(Option(request.getHeader("OData-MaxVersion")).orElse(Option(request.getHeader("OData-Version"))))
    implicit val m: ActorMaterializer = oDataPath match {
      case _: ODataWrongPath => null
      case _ => materializer()
    }
    // the services are read-only: they answer GET (and HEAD) only
    if (!Set("GET", "HEAD").contains(request.getMethod.toUpperCase)) {
      response.setHeader("Allow", "GET, HEAD")
      writeError(service, response, 405, s"The method ${request.getMethod} is not allowed; the service is read-only.")
    } else RestQueryHandler(oDataPath, version, integration, logger, context).flatMap(h => Try(h.handle(context, request, response))) match {
      case Success(_) =>
      case Failure(e: ODataException) =>
        if (logger.isDebugEnabled) logger.debug(s"OData request '$path' fails: ${e.errorMessage}")
        writeError(service, response, e.statusCode, e.errorMessage)
      case Failure(e) =>
        logger.error(s"An exception occurred while handling OData request '$path'.", e)
        writeError(service, response, 500, "Exception occurred while processing OData request.")
    }
  }

  private def writeError(service: Option[ModelPublishedODataService], response: IMxRuntimeResponse, status: Int, message: String): Unit = {
    val representation = service.map(s => ODataErrorRepresentation(s.getODataVersion)).getOrElse(ODataErrorRepresentation(None))
    response.getHttpServletResponse.resetBuffer()
    response.setStatus(status)
    response.setCharacterEncoding("UTF-8")
    response.setContentType(representation.contentType.contentType.toString)
    representation.extraHeaders.foreach { case (name, value) => response.setHeader(name, value) }
    representation(logger, status, message, response.getWriter)
  }
}

object ODataRequestHandler {
  /** The path the handler is added under. */
  val HandlerName = "/odata/"

  /** The absolute URI of the service, ending in "/" (e.g. http://host:8080/odata/shop/v1/). */
  def baseServiceUri(request: IMxRuntimeRequest, service: ModelPublishedODataService): String = {
    val r = request.getHttpServletRequest
    s"${r.getScheme}://${r.getServerName}:${r.getServerPort}$HandlerName${service.getPath}/"
  }
}
