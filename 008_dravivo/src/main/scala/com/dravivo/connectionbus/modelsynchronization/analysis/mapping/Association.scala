/*
 * Describes an association between a parent and a child entity, with its own table and join
 * columns, optional foreign key constraint names and named unique constraints. Index names are
 * attached after construction through setters, and toString renders the association as an indented
 * multi-line listing.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil._

case class Association(guid:UUID,
                       associationName:String,
                       tableName:String,
                       parentEntity:Entity,
                       childEntity:Entity,
                       parentColumnName:String,
                       childColumnName:String,
                       parentFkcName:Option[String],
                       childFkcName:Option[String],
                       uniqueConstraintsList:List[AssociationUniqueConstraint]) {

  /**
   * Both names start as null until the setters run. Because they are not constructor fields, case
   * class equality and hashCode ignore them.
   */
  private var _indexName: String = _
  private var _pkIndexName: String = _

  /** Names of the foreign key constraints on the parent and child columns, or null without one. */
  def getParentFkcName: String = parentFkcName.orNull
  def getChildFkcName: String = childFkcName.orNull

  def indexName: String = _indexName
  def indexName_=(name: String): Unit = { _indexName = name}
  def pkIndexName: String = _pkIndexName
  def pkIndexName_=(name: String): Unit = { _pkIndexName = name}
  /**
   * If two constraints share a name, toMap keeps the later one from the list.
   */
  val uniqueConstraints: Map[String,AssociationUniqueConstraint] = uniqueConstraintsList.map{ uc => uc.name -> uc}.toMap

  /**
   * Only the parent entity's remoteness is checked; the child entity is not consulted.
   */
  def isConcrete = parentEntity.isRemote == false

  override def toString= toString(0)

  def toString(indentation:Int) = {
    val association = s"${addTabs(indentation) + "ASSOCIATION"}"
    val newLineWithTabs = addNewLineWithTabs(indentation+1)

    val lsAssociationDetails = List("guid:"->guid,
      "association name:"->associationName,
      "table name:"->tableName,
      "parent guid:"->parentEntity.guid,
      "child guid:"->childEntity.guid,
      "parent column name:"->parentColumnName,
      "child column name:"->childColumnName,
      "primary key index name:"->pkIndexName,
      "association index name:"->indexName,
      "unique constraints:"->uniqueConstraintsList
    )

    // Option(value) drops null entries, so unset index names produce no line. Each kept entry
    // starts on a new line indented one level deeper than the ASSOCIATION header.
    val associationDetails = lsAssociationDetails.foldLeft("") {
      case (a, b) =>
        val (associationDetailsInfo, associationDetailsValue) = b
        val toFormattedDetails = Option(associationDetailsValue).map { value => s"${newLineWithTabs + associationDetailsInfo + " " + value}"}.getOrElse("")
        a + toFormattedDetails
    }

    s"$association$associationDetails"
 }
}
