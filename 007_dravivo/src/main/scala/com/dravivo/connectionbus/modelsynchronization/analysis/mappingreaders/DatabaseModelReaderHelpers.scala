/*
 * Builds OQL select queries over one table and runs them through a JDBC Statement after rendering
 * them to SQL text with an IOqlRenderer. getSelectQuery assembles the query object from plain
 * column names. One executeQuery overload renders, executes and maps every row through a caller
 * function via resultSetAsList, closing the result set itself; the other hands back the open
 * ResultSet.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders

import java.sql.{ResultSet, Statement}
import scala.collection.mutable.ListBuffer
import scala.util.Using
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.retrieve.query.oql._

trait DatabaseModelReaderHelpers {

  protected def getSelectQuery(
      tableName: String,
      columnNames: List[String],
      orderByColumnNames: List[String] = List.empty
  ): SelectQuery = {
    val selectQuery = new SelectQuery
    val selectColumns = new SelectColumns
    columnNames.foreach(a => selectColumns.addColumns(new SelectorLocation(a)))
    selectQuery.setSelectColumns(selectColumns)

    val fromClause = new FromClause(new FromLocation(tableName))
    selectQuery.setFrom(fromClause)

    // An empty order list attaches no order-by clause, so the database picks the row order.
    if (orderByColumnNames.nonEmpty) {
      val orderByTerms = new OrderByTerms
      orderByColumnNames.foreach(a => orderByTerms.addTerm(new OrderByTerm(new SelectorLocation(a))))

      selectQuery.setOrderByTerms(orderByTerms)
    }

    selectQuery
  }

  /**
   * Moves the cursor forward until next() returns false and calls fn once per row, keeping row
   * order; an empty result set gives Nil. fn should only read the current row, since moving the
   * cursor itself would skip rows.
   */
  private[mappingreaders] def resultSetAsList[A](
      fn: ResultSet => A
  )(rs: ResultSet): List[A] = {
    val results = new ListBuffer[A]
    while (rs.next()) {
      results += fn(rs)
    }
    results.toList
  }

  protected def executeQuery[A](statement: Statement, query: SelectQuery, queryRenderer: IOqlRenderer)(
      fn: ResultSet => A
  ): List[A] = {
    val queryStringBuilder = queryRenderer.render(query)

    // Using.resource closes the ResultSet even when fn throws, but leaves the Statement open for
    // the caller to reuse or close.
    Using.resource(statement.executeQuery(queryStringBuilder.toString()))(resultSetAsList(fn))
  }

  /**
   * The returned ResultSet is still open, and closing it is the caller's job.
   */
  protected def executeQuery(query: SelectQuery, queryRenderer: IOqlRenderer, statement: Statement): ResultSet = {
    val queryStringBuilder = queryRenderer.render(query)
    statement.executeQuery(queryStringBuilder.toString())
  }

}
