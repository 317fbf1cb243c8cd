/*
 * Holds a read-only map of entities keyed by UUID, and finds entities, attributes and indices by
 * UUID, returning null when nothing matches. MappingModelBuilder collects entities in a mutable
 * LinkedHashMap that keeps insertion order. On build it links each child entity to its parent
 * entity and copies the entries into an ordered ListMap.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil

import java.util
import java.util.UUID
import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.jdk.CollectionConverters._

case class MappingModel(entityMap: Map[UUID, Entity]) {
  def getEntities: util.Collection[Entity] = entityMap.values.asJavaCollection

  private[modelsynchronization] def getEntity(guid: UUID) : Entity = entityMap.get(guid).orNull

  /**
   * Searches the entities in map order and returns the first match, so if two entities share an
   * attribute UUID, the entity added first wins.
   */
  private[modelsynchronization] def getAttribute(guid: UUID) : Attribute = entityMap.values
    .flatMap(e => Option(e.getAttribute(guid)))
    .headOption.orNull

  private[modelsynchronization] def getIndex(guid: UUID) : EntityIndex = entityMap.values
    .flatMap(e => e.getIndex(guid))
    .headOption.orNull

  override def toString(): String = {
    val sb = new StringBuilder
    sb.append("ENTITIES")
    WhiteSpaceUtil.addNewLine(sb)
    getEntities.asScala.foreach(entity => {
      sb.append(entity.toString(1))
      WhiteSpaceUtil.addNewLine(sb)
    })
    sb.toString
  }
}

object MappingModel {
  def empty : MappingModel = MappingModel(ListMap.empty[UUID, Entity])
}

class MappingModelBuilder {
  private[mapping] val entityMap = new mutable.LinkedHashMap[UUID,Entity]

  private def setInheritanceInformation(): Unit = {
    for { // Set inheritance information in entities
      childEntity <- entityMap.values
      if Option(childEntity.superEntityGuid).isDefined
    } {
      // Throws NoSuchElementException if the parent entity was never added, so every super entity
      // must be added before build.
      val parentEntity = entityMap(childEntity.superEntityGuid)
      parentEntity.addSubEntity(childEntity)
    }
  }

  def addEntity(entity: Entity) : MappingModelBuilder = {
    entityMap.put(entity.guid, entity)
    this
  }

  def build(): MappingModel = {
    setInheritanceInformation()

    MappingModel(ListMap(entityMap.toSeq:_*))
  }
}
