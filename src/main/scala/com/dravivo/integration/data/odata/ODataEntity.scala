package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.{ModelODataEntity, ModelODataNavigationProperty}

import scala.jdk.CollectionConverters._

/**
 * A local entity as its consumed OData service knows it: the name of the remote entity and the
 * navigation properties that stand there for the local associations.
 */
final case class ODataEntity(entity: String, navigationProperties: Seq[ModelODataNavigationProperty])

object ODataEntity {
  /** The entities of a consumed service's model, by the local entity each maps. */
  def byLocalEntity(entities: Seq[ModelODataEntity]): Map[String, ODataEntity] =
    entities.map(e => e.getEntity -> ODataEntity(e.getName, e.getNavigationProperties.asScala.toSeq)).toMap
}
