package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table, TableUniqueConstraint}
import com.dravivo.shared.util.DateUtils.parseDefaultDateValue

import java.sql.Timestamp
import java.sql.Types._
import scala.jdk.CollectionConverters._

trait TableDefinitionRenderer {
    // The self-type supplies `execute` and `mapper`, used below.
    this: DdlRenderer =>

  /** Return the create table syntax. */
  def createTable(table : Table) : Seq[SQLCommand]
  /** Return the alter table name syntax. */
  def alterTableName(dbTable : Table, newTableName : String) : Seq[SQLCommand]
  /** Return the drop tableDDL syntax. */
  def dropTable(table : Table) : Seq[SQLCommand]

  /** Return the add column syntax. */
  def addColumn(column : Column) : Seq[SQLCommand]
  def addAndFillColumn(column : Column) : Seq[SQLCommand]

  def columnDefinition(column : Column) : String

  /** Return the alter column syntax regarding the change of the column name. */
  def alterColumnName(dbColumn : Column, newColumnName : String) : Seq[SQLCommand]
  /** Return the alter column syntax regarding the change of the column type. */
  def alterColumnType(modelColumn : Column, dbColumn : Column) : Seq[SQLCommand]
  /** Return the alter column syntax regarding the change of not null constraint. */
  def alterColumnRequiredConstraint(column : Column) : Seq[SQLCommand]

  /**
   * By default this adds no commands.
   */
  def alterColumnRequiredForUniqueConstraint(column: Column): Seq[SQLCommand] = Nil
  /** Return the syntax of converting model type from the run database type. */
  def columnTypeChange(dbColumn : Column, modelColumn : Column) : Seq[SQLCommand]
  /** Return the drop column syntax. */
  def dropColumn(column : Column) : Seq[SQLCommand]

  /** Return a string defined as primary key constraint. */
  def primaryKeyConstraint(table : Table) : String
  /** Return the add primary key syntax. */
  def addPrimaryKeyConstraint(table : Table) : Seq[SQLCommand]
  /** Return the drop primary key syntax. */
  def dropPrimaryKeyConstraint(table : Table): Seq[SQLCommand]

  /** Return the add unique constraint syntax. */
  def addUniqueConstraint(constraint : TableUniqueConstraint) : Seq[SQLCommand]
  /** Return the drop unique constraint syntax. */
  def dropUniqueConstraint(constraint : TableUniqueConstraint) : Seq[SQLCommand]

  /** Return true if columnDDL is part of the primary key */
  def isInPrimaryKey(column : Column) : Boolean = {
    // A table without a primary key gives false. Columns are compared by name only.
    Option(column.getTable.getPrimaryKey) match {
      case Some(pk) => pk.getColumns.asScala.exists {x => x.getColumnName == column.getColumnName}
      case None => false
    }
  }

  /** Sets the correct primary key name from the database. */
  protected def setPrimaryKeyName(table : Table): Unit = {
    val primaryKeyName = getPrimaryKey(table)
    // The table must already hold a primary key object. The name set may be null if the database
    // reports none.
    table.getPrimaryKey.setName(primaryKeyName)
  }

  /** Return the name of the constraint that forces the primary key. */
  def getPrimaryKey(table: Table): String = {
    // Null when the executor finds no primary key constraint name.
    execute(PrimaryKeyExecutor(table)).orNull
  }

  def getDefaultValueAsJavaObject(column: Column): Option[Any] =
    // A null or empty default gives None.
    Option(column.getDefaultValue).flatMap(convert(_, column))

  private def parse(value: String, column: Column): Option[Any] = {
    column.getType match {
      case NVARCHAR => Some(value)
      // Malformed numbers throw here uncaught. Only timestamp failures are wrapped.
      case BIGINT => Some(java.lang.Long.parseLong(value))
      case DECIMAL => Some(new java.math.BigDecimal(value))
      case INTEGER => Some(java.lang.Integer.parseInt(value))
      case DOUBLE => Some(java.lang.Double.parseDouble(value))
      // Accepts only "true" or "false", ignoring case; anything else throws.
      case BOOLEAN => Some(value.toBoolean)
      case TIMESTAMP => parseDateTime(column, value)
      // Column types not listed get no Java default.
      case _ => None
    }
  }

  //TODO does not handle well default values with biginttokens
  private def convert(value: String, column: Column): Option[Any] = {
    if (value.isEmpty) {
      None
    } else {
      // The sub-meta-object name column keeps its raw string, whatever its declared type.
      if (column.getColumnName == mapper.getMappedSubMetaObjectNameColumnName)
        Some(value)
      else {
        parse(value, column)
      }
    }
  }

  private def parseDateTime(column: Column, value: String): Option[Timestamp] = {
    try {
      // Values containing "[%" are tokens and yield None instead of a timestamp.
      val isToken = value.contains("[%")
      Option.when(!isToken) {
        new Timestamp(parseDefaultDateValue(value).getTime)
      }
    } catch {
      // Rethrown with the table and column named, so a bad model default can be traced.
      case e: Exception =>
        val tableName = column.getTable.getTableName
        val columnName = column.getColumnName
        val msg = s"Failed to parse date default value '$value' for attribute $tableName.$columnName"
        throw new ConnectionBusRuntimeException(msg, e)
    }
  }

}
