/*
 * Mutable retrieval schema that gathers paging (offset, amount), sort expressions, association
 * depth, a meta object name, nested association schemas, selected primitive names, aggregate row
 * definitions and a distinct flag. Callers fill it through setters and add methods. The getters
 * return the live collections, so changes made through them alter the schema itself. copyFrom
 * replaces every field from another instance and rebuilds nested association schemas recursively,
 * so the copy's association tree is separate from the source's.
 */
package com.dravivo.connectionbus.retrieve

import java.util

import scala.jdk.CollectionConverters.ListHasAsScala

import com.dravivo.basis.connectionbus.requests.{AggregateFunction, MetaAssociationSchema, RetrievalSchema}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression

/**
 * The constructor is private, so instances start empty through the no-argument constructor. Fields
 * are vars so that copyFrom can swap in fresh collections.
 */
case class InternalRetrievalSchema private(
  private var offset: Long,
  private var amount: Long,
  private var sortExpressions: util.List[ISortExpression],
  private var associationDepth: Int,
  private var metaObjectName: Option[String],
  private var metaAssociationSchemas: util.List[InternalMetaAssociationSchema],
  private var metaPrimitiveNames: util.Set[String],
  private var aggregateRowDefinitions: util.List[util.Map[String, AggregateFunction]],
  private var distinct: Boolean
) extends RetrievalSchema {

  /**
   * Starts with offset and amount 0, no meta object name and distinct off. A LinkedHashSet for
   * primitive names keeps insertion order and drops duplicate names.
   */
  def this() = this(
    0,
    0,
    new util.ArrayList[ISortExpression],
    0,
    None,
    new util.ArrayList[InternalMetaAssociationSchema],
    new util.LinkedHashSet[String],
    new util.ArrayList[util.Map[String, AggregateFunction]],
    false
  )

  override def getOffset(): Long = offset

  override def setOffset(offset: Long): Unit =
    this.offset = offset

  override def getAmount(): Long = amount

  override def setAmount(amount: Long): Unit =
    this.amount = amount

  override def addSortExpressions(sortExpressions: ISortExpression*): Unit =
    sortExpressions.foreach(this.sortExpressions.add)

  override def addSortExpression(
    memberName: String,
    sortDirection: ISortExpression.SortDirection
  ): SortExpression = {
    val sortExpression = new SortExpression(memberName, sortDirection)
    sortExpressions.add(sortExpression)
    sortExpression
  }

  override def getSortExpressions(): util.List[ISortExpression] =
    sortExpressions

  override def removeSortExpression(sortExpression: ISortExpression): Unit =
    sortExpressions.remove(sortExpression)

  override def clearSortExpressions(): Unit =
    sortExpressions.clear()

  override def getAssociationDepth: Int =
    associationDepth

  override def setAssociationDepth(depth: Int): Unit =
    associationDepth = depth

  override def addMetaAssociationSchema(metaAssociationSchema: MetaAssociationSchema): Unit = {
    // Throws ClassCastException if given any MetaAssociationSchema that is not an
    // InternalMetaAssociationSchema.
    metaAssociationSchemas.add(metaAssociationSchema.asInstanceOf[InternalMetaAssociationSchema])
  }

  override def getMetaAssociationSchemas: util.List[InternalMetaAssociationSchema] =
    metaAssociationSchemas

  override def clearMetaAssociationSchemas(): Unit =
    metaAssociationSchemas.clear()

  override def addMetaPrimitiveName(name: String): Unit =
    metaPrimitiveNames.add(name)

  override def addAllMetaPrimitiveNames(names: util.List[String]): Unit =
    metaPrimitiveNames.addAll(names)

  override def clearMetaPrimitiveNames(): Unit =
    this.metaPrimitiveNames.clear()

  override def getMetaPrimitiveNames: util.Collection[String] =
    metaPrimitiveNames

  override def getMetaObjectName: String =
    // Returns null when no name is set, and setMetaObjectName turns a null argument back into
    // None, so passing null clears the name.
    metaObjectName.orNull

  override def setMetaObjectName(name: String): Unit =
    metaObjectName = Option(name)

  /**
   * Simple copy function to be able to read a schema and copy its properties into the current object
   */
  override def copyFrom(originalSchema: RetrievalSchema): Unit = {
    // Throws ClassCastException for any other RetrievalSchema implementation.
    val original = originalSchema.asInstanceOf[InternalRetrievalSchema]
    offset = original.offset
    amount = original.amount
    // A new list keeps later adds or removes on either schema from affecting the other, but the
    // ISortExpression objects themselves are shared.
    sortExpressions = new util.ArrayList[ISortExpression](original.sortExpressions)
    associationDepth = original.associationDepth
    metaObjectName = original.metaObjectName
    metaAssociationSchemas = new util.ArrayList[InternalMetaAssociationSchema](original.metaAssociationSchemas.size())
    original.metaAssociationSchemas.asScala.foreach(metaAssociationSchema => {
      // A null sub-schema stays null. Otherwise it is copied by a recursive copyFrom on a fresh
      // instance, so the recursion goes as deep as the association nesting.
      val subSchema = Option(metaAssociationSchema.retrievalSchema).map(origSubSchema => {
        val newSubSchema = new InternalRetrievalSchema()
        newSubSchema.copyFrom(origSubSchema)
        newSubSchema
      })
      val subMetaAssociationSchema = new InternalMetaAssociationSchema(
        metaAssociationSchema.getMetaAssociationName,
        subSchema.orNull
      )
      metaAssociationSchemas.add(subMetaAssociationSchema)
    })
    metaPrimitiveNames = new util.LinkedHashSet[String](original.metaPrimitiveNames)
    // Only the outer list is new, and the definition maps inside are shared with the original.
    aggregateRowDefinitions = new util.ArrayList[util.Map[String, AggregateFunction]](original.aggregateRowDefinitions)
    distinct = original.isDistinct
  }

  override def isDistinct: Boolean = distinct

  override def setDistinct(distinct: Boolean): Unit =
    this.distinct = distinct

  override def addAggregateRowDefinition(aggregateRowDefinition: util.LinkedHashMap[String, AggregateFunction]): Unit = {
    // The unmodifiable view stops callers of getAggregateRowDefinitions from editing the map. It
    // is still backed by the caller's LinkedHashMap, so later changes the caller makes to that map
    // show through.
    this.aggregateRowDefinitions.add(util.Collections.unmodifiableMap(aggregateRowDefinition))
  }

  override def getAggregateRowDefinitions: util.List[util.Map[String, AggregateFunction]] = this.aggregateRowDefinitions

  /**
   * Prints name, depth, offset, primitive names, aggregates and association schemas. Amount, sort
   * expressions and the distinct flag are not included.
   */
  override def toString(): String =
    s"""
    |	Schema:
    |		MetaObjectName:  ${metaObjectName.orNull}
    |		AssociationDepth:  $associationDepth
    |		Offset:  $offset
    |		Meta Primitive Names:  $metaPrimitiveNames
    |		Aggregate Row Definition:  $aggregateRowDefinitions
    |		Meta Association Schemas:  $metaAssociationSchemas
    |""".stripMargin
}
