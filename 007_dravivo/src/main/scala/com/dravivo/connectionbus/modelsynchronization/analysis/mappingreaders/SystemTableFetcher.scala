/*
 * Reads chosen columns of a database table as typed Scala values, giving one list entry per row.
 * Each readData overload takes one Column, or three to seven Columns, and builds a select for
 * their names through selectQuery. Each row is decoded with the TypedGet instances in scope,
 * through readTyped or readTuple. Tuple positions follow the order in which the columns are
 * passed. Rows come back sorted by the table's primary key columns.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders

import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.shared.util.TypedResultSet._
import java.sql.Statement
import scala.jdk.CollectionConverters.ListHasAsScala

object SystemTableFetcher extends DatabaseModelReaderHelpers {

  /**
   * The second parameter list is separate, so the statement, renderer and table can be fixed once
   * and the resulting function applied to each column. A table with 3 rows gives a 3-element list.
   */
  def readData[T: TypedGet](
      statement: Statement,
      queryRenderer: IOqlRenderer,
      table: Table
  )(col: Column): List[T] =
    executeQuery[T](
      statement,
      selectQuery(table, List(col.getColumnName)),
      queryRenderer
    )(
      _.readTyped(col.getColumnName)
    )

  /**
   * Element k of each tuple is read from colk as Tk. A missing TypedGet for any Tk stops
   * compilation, not the query.
   */
  def readData[T1: TypedGet, T2: TypedGet, T3: TypedGet](
      statement: Statement,
      queryRenderer: IOqlRenderer,
      table: Table
  )(col1: Column, col2: Column, col3: Column): List[(T1, T2, T3)] = {
    // The selected columns keep the order of the arguments, matching the names later passed to
    // readTuple.
    val columnNames = List(col1, col2, col3).map(_.getColumnName)

    executeQuery[(T1, T2, T3)](
      statement,
      selectQuery(table, columnNames),
      queryRenderer
    )(
      _.readTuple[T1, T2, T3](col1.getColumnName, col2.getColumnName, col3.getColumnName)
    )
  }
  def readData[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet](
      statement: Statement,
      queryRenderer: IOqlRenderer,
      table: Table
  )(col1: Column, col2: Column, col3: Column, col4: Column): List[(T1, T2, T3, T4)] = {
    val columnNames = List(col1, col2, col3, col4).map(_.getColumnName)

    executeQuery[(T1, T2, T3, T4)](
      statement,
      selectQuery(table, columnNames),
      queryRenderer
    )(
      _.readTuple[T1, T2, T3, T4](col1.getColumnName, col2.getColumnName, col3.getColumnName, col4.getColumnName)
    )
  }

  /**
   * Same pattern as the smaller overloads. Widening to more columns needs both the column list and
   * the readTuple call extended in step.
   */
  def readData[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet](
      statement: Statement,
      queryRenderer: IOqlRenderer,
      table: Table
  )(
      col1: Column,
      col2: Column,
      col3: Column,
      col4: Column,
      col5: Column
  ): List[(T1, T2, T3, T4, T5)] = {
    val columnNames = List(col1, col2, col3, col4, col5).map(_.getColumnName)

    executeQuery[(T1, T2, T3, T4, T5)](
      statement,
      selectQuery(table, columnNames),
      queryRenderer
    )(
      _.readTuple[T1, T2, T3, T4, T5](
        col1.getColumnName,
        col2.getColumnName,
        col3.getColumnName,
        col4.getColumnName,
        col5.getColumnName
      )
    )
  }

  def readData[T1: TypedGet, T2: TypedGet, T3: TypedGet, T4: TypedGet, T5: TypedGet, T6: TypedGet](
      statement: Statement,
      queryRenderer: IOqlRenderer,
      table: Table
  )(
      col1: Column,
      col2: Column,
      col3: Column,
      col4: Column,
      col5: Column,
      col6: Column
  ): List[(T1, T2, T3, T4, T5, T6)] = {
    val columnNames = List(col1, col2, col3, col4, col5, col6).map(_.getColumnName)

    executeQuery[(T1, T2, T3, T4, T5, T6)](
      statement,
      selectQuery(table, columnNames),
      queryRenderer
    )(
      _.readTuple[T1, T2, T3, T4, T5, T6](
        col1.getColumnName,
        col2.getColumnName,
        col3.getColumnName,
        col4.getColumnName,
        col5.getColumnName,
        col6.getColumnName
      )
    )
  }

  /**
   * The seven-column overload has the most columns the object reads in one query; wider reads need
   * another overload.
   */
  def readData[
      T1: TypedGet,
      T2: TypedGet,
      T3: TypedGet,
      T4: TypedGet,
      T5: TypedGet,
      T6: TypedGet,
      T7: TypedGet
  ](
      statement: Statement,
      queryRenderer: IOqlRenderer,
      table: Table
  )(
      col1: Column,
      col2: Column,
      col3: Column,
      col4: Column,
      col5: Column,
      col6: Column,
      col7: Column
  ): List[(T1, T2, T3, T4, T5, T6, T7)] = {
    val columnNames = List(col1, col2, col3, col4, col5, col6, col7).map(_.getColumnName)

    executeQuery[(T1, T2, T3, T4, T5, T6, T7)](
      statement,
      selectQuery(table, columnNames),
      queryRenderer
    )(
      _.readTuple[T1, T2, T3, T4, T5, T6, T7](
        col1.getColumnName,
        col2.getColumnName,
        col3.getColumnName,
        col4.getColumnName,
        col5.getColumnName,
        col6.getColumnName,
        col7.getColumnName
      )
    )
  }

  // Rows are ordered by the table's primary key columns
  private def selectQuery(table: Table, columnNames: List[String]) =
    // Primary key column names come from the table's Java column list through asScala. A key with
    // no columns gives an empty list, so getSelectQuery adds no ordering.
    getSelectQuery(
      table.getTableName,
      columnNames,
      table.getPrimaryKey.getColumns.asScala.map(_.getColumnName).toList
    )
}
