package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.{IdentifierPool, retrieve}
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns
import scala.jdk.CollectionConverters._

class OracleInheritanceRenderer(val dataStore: JdbcDataStore, val ddlRenderer: DdlRenderer, val identifierPool: IdentifierPool)
    extends InheritanceRenderer(dataStore, ddlRenderer, identifierPool) {

  /** When we have an extended function in the select statement, we have to work with a subselect, where the
   * extended function only gets applied on this subselect. This means we have to make a select statement with 2 layers.
   * @param insertQuery The insert query for which the source is set.
   * @param selectQuery The select query that is used as the insert source.
   */
  override def setInsertQuerySource(insertQuery: retrieve.query.oql.InsertQuery, selectQuery: retrieve.query.oql.SelectQuery): Unit = {

    val selectColumns = selectQuery.getSelectColumns
    if (hasExtendedFunction(selectColumns)) {

      // The outer query gets a clone of the full column list, so extended functions are applied
      // over the rows of the original query nested as its FROM subquery.
      val firstSubquery = new retrieve.query.oql.SelectQuery
      val firstSubquerySelectColumns = selectColumns.clone
      firstSubquery.setSelectColumns(firstSubquerySelectColumns)

      val subQuery = new retrieve.query.oql.SubQuery(selectQuery)
      firstSubquery.setFrom(new retrieve.query.oql.FromClause(subQuery))

      insertQuery.setInsertSelectQuery(firstSubquery)

      // Runs after the clone so the outer layer keeps every column; the caller's selectQuery is
      // changed in place and, as the inner layer, keeps no Value or ExtendedFunction columns.
      val iterator = selectColumns.iterator()
      while (iterator.hasNext) {
        val column = iterator.next()
        if (column.isInstanceOf[retrieve.query.oql.Value] || column.isInstanceOf[retrieve.query.oql.ExtendedFunction]) {
          iterator.remove()
        }
      }
    } else {
      super.setInsertQuerySource(insertQuery, selectQuery)
    }
  }

  private def hasExtendedFunction(selectColumns: SelectColumns): Boolean = {
    selectColumns.iterator.asScala.exists(selectColumn => {
      selectColumn.isInstanceOf[retrieve.query.oql.ExtendedFunction]
    })
  }
}
