/*
 * Turns table, column, primary key, index and sequence descriptions into DDL statements, each
 * public method returning them as a sequence of SQL commands. Strings built with the sql
 * interpolator become commands through two implicit conversions. The self-type makes this usable
 * only inside a DdlRenderer, which supplies the interpolator, the column type mapper, quoteId and
 * the supportsSequences flag. Private helpers at the bottom assemble the column lists and
 * constraint fragments that createTable and the key methods embed.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.SQLCommandImpl
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil.NewLineTab
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand

/**
  * Default DDL rendering of tables, columns, primary keys, indexes and sequences.
  */
trait DefaultRenderer extends AddAndFillColumnRenderer with ColumnTypeChangeRenderer {
  // Every use of sql, mapper, quoteId and supportsSequences below resolves through this
  // DdlRenderer self-type.
  this: DdlRenderer =>

  import scala.collection.JavaConverters._

  implicit def newSQLCommand(query: String): SQLCommand = SQLCommandImpl(query)
  /**
   * Lets a method declared to return Seq[SQLCommand] yield a single string, which becomes a
   * one-element list.
   */
  implicit def newSQLCommandList(query: String): List[SQLCommand] = List(newSQLCommand(query))

  /**
   * Empty by default, so no extra commands unless a mixing trait overrides it.
   */
  def customSQLCommands: Seq[SQLCommand] = Nil

  /**
   * Example: columns a and b with key name pk give each column definition on its own tabbed line,
   * then CONSTRAINT pk PRIMARY KEY(a,b) on a final line.
   */
  def createTable(table: Table): Seq[SQLCommand] = sql"CREATE TABLE `${table.getTableName} (${columns(table)},$NewLineTab${pkConstraint(table)})"
  def dropTable(table: Table): Seq[SQLCommand] = sql"DROP TABLE `${table.getTableName}"

  def addColumn(column: Column): Seq[SQLCommand] = sql"ALTER TABLE `${tableName(column)} ADD ${columnDefinition(column)}"
  def dropColumn(column: Column): Seq[SQLCommand] = sql"ALTER TABLE `${column.getTable.getTableName} DROP COLUMN `${column.getColumnName}"

  /**
   * isRequiredText inserts " NOT", so required columns end in NOT NULL and the rest in NULL.
   */
  def columnDefinition(column: Column): String =  sql"`${name(column)} ${typeDefinition(column)}${isRequiredText(column)} NULL"

  def primaryKeyConstraint(table: Table) = sql"${constraintText(table)}PRIMARY KEY(${columnsText(table)})"
  def addPrimaryKeyConstraint(table: Table): Seq[SQLCommand] = sql"ALTER TABLE `${table.getTableName} ADD ${primaryKeyConstraint(table)}"
  def dropPrimaryKeyConstraint(table: Table): Seq[SQLCommand] = sql"ALTER TABLE `${table.getTableName} DROP CONSTRAINT `${table.getPrimaryKey.getName}"

  def createIndex(index: Index): Seq[SQLCommand] = sql"CREATE INDEX `${index.getName} ON `${index.getTable.getTableName} (${columns(index)})"
  def dropIndex(index: Index): Seq[SQLCommand] = sql"DROP INDEX `${index.getName}"

  /**
   * Without sequence support this and the next two methods return an empty sequence, so callers
   * get no statements; the type comes from the sequence's column via mapper.
   */
  def createSequence(sequence: Sequence): Seq[SQLCommand] =
    if (supportsSequences) {
      val dataType = mapper.getSQLColumnDefinition(sequence.getColumn)
      sql"CREATE SEQUENCE `${sequence.getName} AS $dataType${startWithText(sequence)}"
    } else {
      Seq()
    }
  def alterSequence(sequence: Sequence): Seq[SQLCommand] =
    if (supportsSequences) {
      sql"ALTER SEQUENCE `${sequence.getName} RESTART WITH ${sequence.getStartValue}"
    } else {
      Seq()
    }

  def dropSequence(sequence: Sequence): Seq[SQLCommand] =
    if (supportsSequences) {
      sql"DROP SEQUENCE `${sequence.getName}"
    } else {
      Seq()
    }

  /**
   * NewLineTab is the prefix and comma plus NewLineTab the separator, so every definition starts
   * its own tabbed line.
   */
  private def columns(table: Table): String =
    (table.getColumns.asScala map columnDefinition).mkString(NewLineTab, s",$NewLineTab", "")

  private def pkConstraint(table: Table): String = primaryKeyConstraint(table)

  private def tableName(column: Column) = column.getTable.getTableName
  private def name(column: Column) = column.getColumnName
  private def typeDefinition(column: Column) = mapper.getSQLColumnDefinition(column)
  private def isRequiredText(column: Column) = if (column.isRequired) " NOT" else ""

  /**
   * A null key name yields empty text, so the key is emitted without a CONSTRAINT clause.
   */
  private def constraintText(table: Table): String = Option(table.getPrimaryKey.getName).map(constraintName => sql"CONSTRAINT `$constraintName ").getOrElse("")
  private def columnsText(table: Table): String = table.getPrimaryKey.getColumns.asScala.map(_.getColumnName).map(quoteId).mkString(",")

  private def columns(index: Index): String = index.getColumns.asScala.map(_.getColumn.getColumnName).map(quoteId).mkString(",")

  /**
   * Start values of 1 or less add nothing; 5 gives " START WITH 5".
   */
  private def startWithText(sequence: Sequence): String = if (sequence.getStartValue > 1) s" START WITH ${ sequence.getStartValue }" else ""

}
