/*
 * Models one mapped entity: identity and table data come from the constructor, while attributes,
 * remote primary key attributes, associations, indices and sub-entities are added afterwards. Each
 * add method returns the same instance so calls can chain. The keyed collections are
 * insertion-ordered maps keyed by guid, so listings follow the order of addition. toString renders
 * the entity as an indented text block.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util
import java.util.UUID

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil.{addNewLine, addNewLineWithTabs, addTabs}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * Equality and hashing of this case class use only the constructor fields; nothing added later
 * through the add methods affects them.
 */
case class Entity (guid: UUID,
                   entityName: String,
                   tableName: String,
                   superEntityGuid: UUID,
                   uniqueConstraintsList: List[EntityUniqueConstraint],
                   isRemote: Boolean,
                   hasRemotePrimaryKey: Boolean = false
                  )
{

  /**
   * Adding an item whose guid is already present replaces the earlier one, so each guid appears
   * once.
   */
  private val attributes: mutable.LinkedHashMap[UUID, Attribute] = mutable.LinkedHashMap[UUID, Attribute]()
  private val remotePrimaryKeyAttributes: mutable.LinkedHashMap[UUID, Attribute] = mutable.LinkedHashMap[UUID, Attribute]()
  private val parentAssociations: mutable.LinkedHashMap[UUID, Association] = mutable.LinkedHashMap[UUID, Association]()
  private val childAssociations: mutable.LinkedHashMap[UUID, Association] = mutable.LinkedHashMap[UUID, Association]()
  private val indices: mutable.LinkedHashMap[UUID, EntityIndex] = mutable.LinkedHashMap[UUID, EntityIndex]()
  /**
   * Unlike the maps, this list keeps duplicates: adding the same sub-entity twice stores it twice.
   */
  private val subEntities: util.ArrayList[Entity] = new util.ArrayList[Entity]()
  /**
   * Built once from the constructor list; when two constraints share a name, toMap keeps the later
   * one.
   */
  val uniqueConstraints: Predef.Map[String, EntityUniqueConstraint] = uniqueConstraintsList.map(uc => uc.name -> uc).toMap

  /**
   * Returns a Java view over the live map values rather than a copy, so later additions show
   * through it.
   */
  def getAttributes: util.Collection[Attribute]  = attributes.values.asJavaCollection
  def addAttribute(attribute: Attribute): Entity = {
    attributes += (attribute.getGuid -> attribute)
    this
  }
  /**
   * Gives null for an unknown guid, whereas the remote primary key and index lookups give an
   * Option.
   */
  def getAttribute(guid: UUID): Attribute = attributes.get(guid).orNull

  def getRemotePrimaryKeyAttribute(guid: UUID): Option[Attribute] = remotePrimaryKeyAttributes.get(guid)

  def getRemotePrimaryKeyAttributes: List[Attribute] = remotePrimaryKeyAttributes.values.toList

  def addRemotePrimaryKeyAttribute(attribute: Attribute): Entity = {
    remotePrimaryKeyAttributes += (attribute.getGuid -> attribute)
    this
  }

  def getParentAssociations: util.Collection[Association]       = parentAssociations.values.asJavaCollection
  def addParentAssociation(association: Association): Entity = {
    parentAssociations += (association.guid -> association)
    this
  }

  def getParentAssociation(guid: UUID): Association = parentAssociations.get(guid).orNull
  def getChildAssociations: util.Collection[Association]        = childAssociations.values.asJavaCollection
  def addChildAssociation(association: Association): Entity = {
    childAssociations += (association.guid -> association)
    this
  }

  def getChildAssociation(guid: UUID): Association = childAssociations.get(guid).orNull
  def getIndices: util.Collection[EntityIndex] = indices.values.asJavaCollection
  def addIndex(entityIndex: EntityIndex): Entity = {
    indices += (entityIndex.getGuid -> entityIndex)
    this
  }
  def getIndex(guid: UUID): Option[EntityIndex] = indices.get(guid)

  /**
   * Hands out the backing list itself, so elements added through it land in this entity.
   */
  def getSubEntities: util.List[Entity] = subEntities

  def hasSubEntities: Boolean = subEntities.size > 0
  def addSubEntity(subentity: Entity): Entity = {
    subEntities.add(subentity)
    this
  }

  /**
   * A local entity is always concrete, and a remote one is concrete only with a remote primary
   * key; isRemote=true with hasRemotePrimaryKey=false gives false.
   */
  def isConcrete(): Boolean = {
    !isRemote || hasRemotePrimaryKey
  }

  override def toString(): String = {
    toString(0)
  }

  /**
   * Nested items print at the header's indentation; remote primary key attributes, sub-entities
   * and unique constraints are left out.
   */
  def toString(indentation: Int): String = {

    val sb: StringBuilder = new StringBuilder()

    def appendWithNewLine(a: String) = {
      sb.append(a)
      addNewLine(sb)
    }

    addTabs(sb, indentation).append("ENTITY")

    addNewLineWithTabs(sb, indentation).append("guid: ").append(guid)
    addNewLineWithTabs(sb, indentation).append("entity name: ").append(entityName)
    addNewLineWithTabs(sb, indentation).append("table name: ").append(tableName)
    addNewLineWithTabs(sb, indentation).append("super entity guid: ").append(superEntityGuid)
    addNewLine(sb)
    getAttributes.asScala.foreach(a=> appendWithNewLine(a.toString(indentation)))
    getIndices.asScala.foreach(a => appendWithNewLine(a.toString(indentation)))

    addNewLineWithTabs(sb, indentation).append("PARENT ASSOCIATIONS")
    getParentAssociations.asScala.foreach(a => appendWithNewLine(a.toString(indentation)))

    addNewLineWithTabs(sb, indentation).append("CHILD ASSOCIATIONS")
    getChildAssociations.asScala.foreach(a => appendWithNewLine(a.toString(indentation)))

    addNewLine(sb)

    sb.toString
  }

}
