package com.dravivo.integration.rest.odata

import cats.data.NonEmptyList
import com.dravivo.integration.model.odata.{ODataPath, ODataQueryPath, ResourcePathStep}
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.rest.ODataException
import com.dravivo.integration.rest.odata.uriparser.ODataUriPackratParser
import com.dravivo.integration.service.{BadRequestResponse, ResourceNotFoundResponse}

import scala.util.{Failure, Success}

/**
 * Reads the path and query of a request to the published OData services: the service document,
 * $metadata, or a query of entities with its options. A path or query that can't be read gives
 * ODataWrongPath with the error to answer.
 */
class ODataPathParser(services: List[ModelPublishedODataService]) {
  import ODataPathParser._

  private val parser = new ODataUriPackratParser(services)

  /** path: below the handler, without leading slash (e.g. "shop/v1/Customers(5)"); query: the decoded query string. */
  def parse(path: String, query: Option[String]): ODataPath =
    parser.parseODataResource(path) match {
      case Success(ODataEntities(service, resourcePath, count)) =>
        parser.parseODataQuery(service, query.getOrElse("")) match {
          case Success(operations) => ODataQueryPath(service, resourcePath, operations)(isCount = count)
          case Failure(e) => ODataWrongPath(ODataException(BadRequestResponse(s"The query '${query.getOrElse("")}' is not valid: ${e.getMessage}")))
        }
      case Success(other) => other
      case Failure(_) => ODataWrongPath(ODataException(ResourceNotFoundResponse(s"Resource not found for '$path'.")))
    }
}

object ODataPathParser {

  /** The entities of a service the path names; count: the path ends in $count. */
  final case class ODataEntities(service: ModelPublishedODataService, resourcePath: NonEmptyList[ResourcePathStep], count: Boolean) extends ODataPath

  final case class ODataWrongPath(error: ODataException) extends ODataPath
}
