package com.dravivo.integration.rest.odata.uriparser

import cats.data.NonEmptyList
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{EmptyExp, Expression, ResourcePathStep}
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.ModelDataAssociation
import com.dravivo.integration.rest.odata.uriparser.ResourcePath.TAssociationPaths
import com.dravivo.integration.rest.odata.PublishedRestResourceImplicits
import com.dravivo.integration.rest.{ODataException, ODataUtil}
import com.dravivo.integration.service.ResourceNotFoundResponse

case class ResourcePath(
    publishedResource: ModelPublishedRestResource,
    associationPath: TAssociationPaths,
    isSingular: Boolean
)

object ResourcePath {

  import PublishedRestResourceImplicits._

  /**
    * Finds the resource and associated resources denoted by the
    * provided resource path and checks their existence.
    *
    * This method also sets the 'singular' flag, which is based on
    * both the resource path and the metadata of the resources
    * involved.
    *
    * @param resources all resources exposed by the published OData
    *                  service
    * @param integration internal interface for the OData integration
    * @param resourcePath OData request resource path
    * @return resolved resource path, if it exists
    */
  def apply(
      resources: Vector[ModelPublishedRestResource],
      integration: InternalIntegration,
      resourcePath: NonEmptyList[ResourcePathStep]
  ): Option[ResourcePath] = {

    val ResourcePathStep(name, keyPredicate) = resourcePath.head
    for {
      resource <- resources.find(r => r.getPath == name)
      (_, rp)  <- constructData(resources, integration, resource, resourcePath.tail, keyPredicate)
    } yield {
      // A bare root like Orders is a collection; otherwise the last step's flag decides, so
      // Orders(1)/Customer is singular only if Customer resolves to one result.
      val isSingular =
        rp.isSingular &&
          (rp.associationPath.nonEmpty || keyPredicate != EmptyExp)
      rp.copy(isSingular = isSingular)
    }

  }

  /*
   * Traverse the resource path, incrementally building the output ResourcePath
   * object. Also propagates key predicate information that's needed to
   * correctly set the singular flag.
   */
  private def constructData(
      resources: Vector[ModelPublishedRestResource],
      integration: InternalIntegration,
      prev: ModelPublishedRestResource,
      list: List[ResourcePathStep],
      key: Expression
  ): Option[(Expression, ResourcePath)] = {

    type Acc = Option[(Expression, ResourcePath)]

    // The root alone is singular exactly when it carries a key.
    val emptyResourcePath = Option((key, new ResourcePath(prev, Vector(), isSingular = key != EmptyExp)))
    list.foldLeft[Acc](emptyResourcePath) {
      case (accumulator, ResourcePathStep(currentExposeName, nextKey)) =>
        for {
          (prevKey, resourcePath) <- accumulator
          // An unknown association, or a target entity with no published resource, turns the whole
          // fold into None.
          association <- resourcePath.publishedResource.association(currentExposeName)
          resource <- resources.find(r => r.getDataEntity.getEntity == association.getEntity)
          isEntry = nextKey != EmptyExp ||
            ODataUtil.isSingleResult(association, resource.getDataEntity.getEntity, integration)
          // Navigating from a collection segment, such as Orders/Lines, throws instead of yielding
          // None; this runs only after both lookups succeed.
          _ = if (!resourcePath.isSingular)
            throw ODataException(new ResourceNotFoundResponse("Resource not found."))
        } yield (nextKey, new ResourcePath(resource, resourcePath.associationPath :+ ((association, prevKey)), isEntry))
    }
  }

  type TAssociationPaths = Vector[(ModelDataAssociation, Expression)]

}
