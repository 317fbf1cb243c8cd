/*
 * Mutable request settings: the page of rows (offset and amount), sort expressions, returned
 * attribute names, entity name, association depth and distinctness, each with a getter and setter.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests

import java.util

/**
 * Says what a retrieval returns: which members, in which order, and which page of the rows.
 */
trait IRetrievalSchema {

  def getOffset(): Long

  def setOffset(offset: Long): Unit

  def getAmount(): Long

  def setAmount(amount: Long): Unit

  def addSortExpressions(sortExpressions: ISortExpression*): Unit

  /**
   * Unlike addSortExpressions, takes a member name and direction rather than built expressions,
   * and returns an ISortExpression.
   */
  def addSortExpression(memberName: String, sortDirection: ISortExpression.SortDirection): ISortExpression

  def getSortExpressions(): util.List[ISortExpression]

  def removeSortExpression(sortExpression: ISortExpression): Unit

  def clearSortExpressions(): Unit

  def getAssociationDepth(): Int

  def setAssociationDepth(depth: Int): Unit

  /**
   * Attribute names are added singly here, or as a list by addAllMetaPrimitiveNames.
   */
  def addMetaPrimitiveName(name: String): Unit

  def addAllMetaPrimitiveNames(names: util.List[String]): Unit

  def clearMetaPrimitiveNames(): Unit

  def getMetaPrimitiveNames(): util.Collection[String]

  def getMetaObjectName(): String

  def setMetaObjectName(name: String): Unit

  def isDistinct(): Boolean

  def setDistinct(distinct: Boolean): Unit
}
