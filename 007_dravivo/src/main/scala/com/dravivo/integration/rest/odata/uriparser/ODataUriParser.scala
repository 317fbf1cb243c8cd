/*
 * Turns a parsed OData query path into a validated ODataQuery, inside a Try so that any thrown
 * exception becomes a Failure. The path is first resolved against the service's published
 * resources. The AST is then validated against the resolved resource, and an unparser built from
 * that resolution is packed into the result.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.ODataQueryPath
import com.dravivo.integration.rest.ODataException
import com.dravivo.integration.rest.query.ODataQuery
import com.dravivo.integration.service.ResourceNotFoundResponse
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.Try

object ODataUriParser {

  /**
    * Parses, validates, and unparses an OData query against the
    * [[com.dravivo.integration.model.rest.ModelPublishedRestService \
    *  ModelPublishedRestService]] model.
    *
    * @param oDataAst the parsing results
    * @param logger   a Dravivo logging node
    * @return         a validated and unparsed OData query object
    */
  def apply(
      oDataAst: ODataQueryPath,
      integration: InternalIntegration,
      logger: ILogNode,
      context: IContext
  ): Try[ODataQuery] = Try {
    val resourcePath = oDataAst.resourcePath

    val allResources = oDataAst.service.getResources.asScala.toVector
    // A path that cannot be resolved is reported as a not-found OData error, not as an empty
    // result.
    val ResourcePath(resource, associations, isEntry) =
      ResourcePath(allResources, integration, resourcePath).getOrElse(
        throw ODataException(new ResourceNotFoundResponse("Resource not found."))
      )
    // The key predicate comes from the last step, which names the resource the request finally
    // addresses.
    val resourceKeyPredicate = resourcePath.last.keyPredicate

    val validator = new AstValidator(integration, logger, resource)
    // An exception from validation fails the surrounding Try before any unparser is built.
    validator.validate(oDataAst)

    val unparser = new ODataUriUnparser(
      integration,
      logger,
      context,
      resource,
      allResources,
      resourceKeyPredicate,
      associations
    )

    // The step count is passed on: for example, an entity set followed by one association gives 2.
    ODataQuery(
      resource,
      allResources,
      unparser,
      oDataAst,
      oDataAst.service.getPublishAssociations,
      resourcePath.length,
      isEntry
    )
  }

}
