/*
 * Turns a QueryBuilder into an XPath text-get request on the connection bus and returns the rows
 * it yields. executeQuery builds a retrieval schema from the builder's columns and sorts, applies
 * limit and offset, picks the limited or plain request, and runs it. Schema building is recursive:
 * each association column becomes a nested association schema built from its own column list.
 * Within any list, an association column requires that list's first column to be the ID column.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.connectionbus.ConnectionBusConstants.ID
import com.dravivo.datastorage.QueryBuilder._
import com.dravivo.connectionbus.retrieve.requests.InternalTextGetRequest
import com.dravivo.connectionbus.{ConnectionBusExt, ConnectionBusRuntimeException}
import com.dravivo.datastorage.{QueryBuilder, Row}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.connectionbus.requests.{IRetrievalSchema, ISortExpression}

import scala.jdk.CollectionConverters._

object QueryBuilderHandler {

  def executeQuery(queryBuilder: QueryBuilder, connectionBus: ConnectionBusExt): List[Row] = {

    val schema = convertToRetrievalSchema(
      queryBuilder.columns.toSeq,
      None,
      queryBuilder.sorts.toSeq,
      connectionBus,
      queryBuilder
    )
    // Only values of 0 or more are applied, so -1 leaves the schema's amount unset.
    if (queryBuilder.limit > -1L) {
      schema.setAmount(queryBuilder.limit)
    }
    if (queryBuilder.offset > -1L) {
      schema.setOffset(queryBuilder.offset)
    }
    // The cast expects both factory methods to return an InternalTextGetRequest; any other type
    // fails here at runtime.
    val request =
      (if (queryBuilder.shouldLimitXPath) connectionBus.createLimitedXPathTextGetRequest
      else connectionBus.createXPathTextGetRequest).asInstanceOf[InternalTextGetRequest]
    request.setQuery(queryBuilder.query)
    request.setResultType(ResultType.ENTITY)
    request.setRetrievalSchema(schema)
    request.setExecutionContext(queryBuilder.executionContext)
    request.setRestrictAssociatedObjects(true)
    val maybeDataTable = connectionBus.doRequest(request)
    // An absent table yields an empty list; otherwise the Java row list is copied into a Scala
    // list.
    maybeDataTable.fold(List.empty[Row])(_.getRows.asScala.toList)
  }

  /**
   * Descending maps to DESC and every other direction to ASC.
   */
  private def addSort(sortColumn: SortColumn)(implicit schema: IRetrievalSchema): ISortExpression = {
    val s         = sortColumn.name
    val direction = sortColumn.direction
    schema.addSortExpression(
      s,
      if (direction == Descending) SortDirection.DESC
      else SortDirection.ASC
    )
  }

  private def convertToRetrievalSchema(
      columns: Seq[Column],
      entityName: Option[String],
      sorts: Seq[SortColumn] = Nil,
      connectionBus: ConnectionBusExt,
      queryBuilder: QueryBuilder
  ): InternalRetrievalSchema = {

    val schema: InternalRetrievalSchema = connectionBus.createRetrievalSchema
    // Depth 0 when all associations should be retrieved, otherwise -1.
    schema.setAssociationDepth(if (queryBuilder.shouldRetrieveAllAssociations) 0 else -1)
    // The head of this level's columns, checked by every association column in the same list.
    val first = columns.headOption

    columns.foreach(addColumn(_, first, schema, connectionBus, queryBuilder))
    sorts.foreach(addSort(_)(schema))

    // Only nested schemas get a meta object name, because the top-level call passes None.
    entityName.foreach(schema.setMetaObjectName)
    schema
  }

  private def addColumn(
      column: Column,
      first: Option[Column],
      schema: InternalRetrievalSchema,
      connectionBus: ConnectionBusExt,
      queryBuilder: QueryBuilder
  ): Unit = {
    column match {
      case EntityColumn(name) => schema.addMetaPrimitiveName(name)
      case AssociationColumn(name, ent, columns) =>
        // first is always Some here, since it is the head of the list containing this column.
        addAssociationColumn(name, ent, columns, first.get, schema, connectionBus, queryBuilder)
    }
  }

  private def addAssociationColumn(
      association: String,
      entityName: Option[String],
      columns: Seq[Column],
      first: Column,
      schema: InternalRetrievalSchema,
      connectionBus: ConnectionBusExt,
      queryBuilder: QueryBuilder
  ): Unit = {
    first match {
      // For example, a list starting with EntityColumn(ID) and then an association passes; a list
      // starting with another column throws below. The nested schema gets no sorts.
      case EntityColumn(name) if ID equalsIgnoreCase name =>
        val associationSchema = connectionBus.createMetaAssociationSchema(
          association,
          convertToRetrievalSchema(columns, entityName, Seq.empty, connectionBus, queryBuilder)
        )
        schema.addMetaAssociationSchema(associationSchema)
      case _ =>
        throw new ConnectionBusRuntimeException("Schemes with associations should have the ID column as its first entry.")
    }
  }

}
