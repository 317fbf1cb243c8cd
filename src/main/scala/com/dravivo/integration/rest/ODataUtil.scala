package com.dravivo.integration.rest

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestResource
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelDataMember, ModelSystemIdDataAttribute}
import com.dravivo.integration.service.ResourceNotFoundResponse
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.util.paths.Paths

import scala.jdk.CollectionConverters._
import scala.util.Try

object ODataUtil {

  val DefaultIdAttributeName = "ID"

  /**
   * An object key must be a positive number whose entity part names an entity of the model;
   * otherwise the object can't exist.
   */
  def verifyValidIdentifier(integration: InternalIntegration, value: String, logger: ILogNode): Unit = {
    val valid = value.toLongOption.filter(_ > 0).exists(id => Try(integration.core.createDravivoIdentifier(id)).isSuccess)
    if (!valid) {
      if (logger.isDebugEnabled) logger.debug(s"'$value' is not a valid object identifier.")
      throw ODataException(ResourceNotFoundResponse(s"Invalid identifier '$value'."))
    }
  }

  /** The name the resource exposes the object id under. */
  def getExposedIdAttributeName(resource: ModelPublishedRestResource): String =
    resource.getDataEntity.getChildMembers.asScala.collectFirst {
      case id: ModelSystemIdDataAttribute => id.getExposedName
    }.getOrElse(DefaultIdAttributeName)

  /**
   * Whether following the association to targetEntity leads to at most one object: a reference
   * followed from its parent (owner) side to its child.
   */
  def isSingleResult(association: ModelDataAssociation, targetEntity: String, integration: InternalIntegration): Boolean =
    Option(integration.core.getMetaAssociation(association.getAssociation)).exists { meta =>
      meta.getType() == AssociationType.REFERENCE && meta.getChild().getName() == targetEntity &&
        meta.getParent().getName() != targetEntity
    }

  /**
   * Whether the member may be read: it must be a member of the resource's entity in the domain
   * model. Row and column rights of the context are applied by the retrieval itself.
   */
  def hasReadAccess(integration: InternalIntegration, context: IContext, resource: ModelPublishedRestResource, member: ModelDataMember): Boolean =
    member match {
      case _: ModelSystemIdDataAttribute => true
      case attribute: ModelDataAttribute =>
        Option(integration.core.getMetaObject(resource.getDataEntity.getEntity))
          .exists(o => Option(o.getMetaPrimitive(Paths.getAttributeName(attribute.getAttribute))).isDefined)
      case association: ModelDataAssociation =>
        Option(integration.core.getMetaAssociation(association.getAssociation)).isDefined
      case _ => false
    }
}
