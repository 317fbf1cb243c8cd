/*
 * Chooses the handler for an OData request from the shape of its parsed path and returns it
 * wrapped in Try. Service-document and metadata paths get their own query objects. A path that
 * failed to parse yields its stored error as a Failure, and a data query path is parsed into a
 * query before a DataQueryHandler is built for it.
 */
package com.dravivo.integration.rest.query

import akka.stream.ActorMaterializer
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{ODataMetadataPath, ODataPath, ODataQueryPath, ODataServicePath}
import com.dravivo.integration.rest.odata.ODataPathParser.ODataWrongPath
import com.dravivo.integration.rest.odata.serialization.ODataSerialization
import com.dravivo.integration.rest.odata.uriparser.ODataUriParser
import com.dravivo.integration.rest.odata.{OData4Version, ODataMetadataQuery, ODataServiceQuery}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Try}

object RestQueryHandler {

  def apply(oDataPath: ODataPath,
            oDataVersion: OData4Version,
            integration: InternalIntegration,
            logger: ILogNode,
            context: IContext
           )(implicit materializer: ActorMaterializer): Try[RestQueryHandler] =
    oDataPath match {
      // Construction runs inside Try, so an exception thrown by the constructor becomes a Failure
      // instead of escaping.
      case ODataServicePath(service) => Try(new ODataServiceQuery(service, integration, logger))
      case ODataMetadataPath(service) => Try(new ODataMetadataQuery(service, integration, logger))
      case ODataWrongPath(error) => Failure(error)
      case oDataPath @ ODataQueryPath(service,_,_) =>
        // A failure from ODataUriParser passes through map unchanged, so no serializer or handler
        // is built for an unparseable query.
        ODataUriParser(oDataPath, integration, logger, context).map { query =>
          // The serializer is tied to this path's service and to the OData version the request
          // asked for.
          implicit val oDataSerialization = ODataSerialization(service, oDataVersion, logger)
          new DataQueryHandler(service, integration, logger, oDataSerialization, query)
        }
    }

}

/**
 * handle returns Unit, so each handler writes its result into the response it is given.
 */
trait RestQueryHandler {

  def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit

}
