/*
 * Builds Oracle DDL statements that bring a database schema in line with a model, overriding
 * DdlRenderer hooks with Oracle syntax for renaming and retyping columns, tables and sequences and
 * for primary-key and unique constraints. Most methods wrap a single statement with
 * newSQLCommandList, while alterSequence concatenates the results of the drop and create methods.
 * Type conversions delegate to convertGeneric or the inherited cast strategy. Primary-key and
 * unique-constraint text embeds a CREATE UNIQUE INDEX clause built by uniqueIndex.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.IdentifierPool
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._
import com.dravivo.connectionbus.modelsynchronization.renderers._
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers._
import com.dravivo.connectionbus.retrieve.query.oql.DataType

import scala.jdk.CollectionConverters._

/**
  * Represents a DDLRenderer suitable for Oracle.
  */
class OracleDdlRenderer(val dataStore: JdbcDataStore) extends DdlRenderer {
  override def alterColumnName(dbColumn: Column, newColumnName: String): Seq[SQLCommand] = {
    val tableName = dbColumn.getTable.getTableName
    val oldColumnName = dbColumn.getColumnName

    newSQLCommandList(sql"ALTER TABLE `$tableName RENAME COLUMN `$oldColumnName TO `$newColumnName")
  }

  /**
   * The new type comes from the model column's SQL definition produced by mapper, and MODIFY needs
   * it wrapped in parentheses with the column name.
   */
  override def alterColumnType(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] = {
    val tableName = modelColumn.getTable.getTableName
    val columnName = modelColumn.getColumnName
    val columnDef = mapper.getSqlColumnDefinition(modelColumn)

    newSQLCommandList(sql"ALTER TABLE `$tableName MODIFY (`$columnName $columnDef)")
  }

  /**
   * Narrowing from long varchar to varchar copies existing data truncated to the model column's
   * length.
   */
  override def renderFromLongVcToVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    convertGeneric(modelColumn, dbColumn, CopyTruncatedData(modelColumn.getLength))

  /**
   * Widening to long varchar cannot lose data, so values are copied unchanged.
   */
  override def renderFromVcToLongVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    convertGeneric(modelColumn, dbColumn, CopyAsItIs)

  /**
   * Decimal values reach the varchar column through the inherited cast strategy with a STRING
   * target.
   */
  override def renderFromDecimalToVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    super.convertGenericCastStrategy(modelColumn, dbColumn, DataType.STRING)

  override def renderFromDecimalToLongVc(modelColumn: Column, dbColumn: Column): Seq[SQLCommand] =
    super.convertGenericCastStrategy(modelColumn, dbColumn, DataType.STRING)

  /**
   * The constraint is changed by re-issuing the column's full definition through MODIFY, with
   * NULL or NOT NULL after it.
   */
  override def alterColumnRequiredConstraint(column: Column): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} MODIFY (${columnDefinition(column)})")

  override def alterTableName(dbTable: Table, newTableName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${dbTable.getTableName} RENAME TO `$newTableName")

  override def createSequence(sequence: Sequence): Seq[SQLCommand] = {
    // START WITH is emitted only for start values above 1. For example, 5 gives " START WITH 5",
    // while 1 or less gives a bare CREATE SEQUENCE.
    def startWithText =
      if (sequence.getStartValue > 1)
        " START WITH " + sequence.getStartValue
      else ""

    newSQLCommandList(sql"CREATE SEQUENCE `${sequence.getName}$startWithText")
  }

  /**
   * The drop must come first so that the create does not clash with the sequence's existing name.
   */
  override def alterSequence(sequence: Sequence): Seq[SQLCommand] =
    dropSequence(sequence) ++ createSequence(sequence)

  override def alterSequenceName(dbSequence: Sequence, modelSequenceName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"RENAME `${dbSequence.getName} TO `$modelSequenceName")

  override def primaryKeyConstraint(table: Table): String = {
    def defaultText = super.primaryKeyConstraint(table)

    // The key's index may be null, and then only the inherited constraint text is returned.
    Option(table.getPrimaryKey.getIndex) match {
      case Some(index) =>
        val (indexName, tableName) = (index.getName, index.getTable.getTableName)
        // Column names keep the order in which the index lists its columns.
        val columns = index.getColumns.asScala.map(indexColumn => indexColumn.getColumn.getColumnName).toList
        val indexText = uniqueIndex(indexName, tableName, columns)
        sql"$defaultText USING INDEX ($indexText)"
      case None => defaultText
    }
  }

  /**
   * DROP INDEX also removes the index that backs the key.
   */
  override def dropPrimaryKeyConstraint(table: Table): Seq[SQLCommand] = {
    newSQLCommandList(
      sql"ALTER TABLE `${table.getTableName} DROP CONSTRAINT `${table.getPrimaryKey.getName} DROP INDEX")
  }

  override def inheritanceRenderer(identifierPool: IdentifierPool): InheritanceRenderer =
    new OracleInheritanceRenderer(dataStore, this, identifierPool)

  /**
   * Each column is quoted with quoteId and joined by commas without spaces, so columns A and B
   * render as the quoted A, a comma, then the quoted B.
   */
  private def uniqueIndex(indexName: String, tableName: String, columns: List[String]): String =
      sql"CREATE UNIQUE INDEX `$indexName ON `$tableName (${columns.map(a => quoteId(a)).mkString(",")})"

  override def uniqueConstraint(constraint: TableUniqueConstraint): String = {
    val constraintText = sql"CONSTRAINT `${constraint.name}"
    val columnNames = constraint.columns.map(_.getColumnName)
    val columnText = columnNames.map(quoteId).mkString(",")
    // The backing index reuses the constraint's name.
    val indexText = uniqueIndex(constraint.name, constraint.table.getTableName, columnNames)

    sql"$constraintText UNIQUE ($columnText) USING INDEX ($indexText)"
  }
}
