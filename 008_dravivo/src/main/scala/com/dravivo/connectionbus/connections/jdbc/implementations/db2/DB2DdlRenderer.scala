/*
 * Renders DB2-specific DDL as sequences of SQLCommand values for the generic DdlRenderer. It
 * overrides the statements for tables, columns, constraints, indexes, sequences and renames.
 * Column drops, column type changes and NOT NULL additions made for unique constraints are
 * followed by a REORG TABLE call built by reorgTable. Several methods mutate the model objects
 * passed in before rendering, such as a column's required flag, a column name or a sequence start
 * value. postSynchronizationCommands checks the database metadata and emits a CREATE FUNCTION for
 * a UTC-to-local timestamp conversion only when that function is absent.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import java.sql.DatabaseMetaData

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.ddlrenderers.Db2ColumnTypeChangeRenderer
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.timezones.TableDefinitions
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{DdlRenderer, WhiteSpaceUtil}

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * The dataStore supplies the configured schema pattern used by the metadata lookup in
 * postSynchronizationCommands.
 */
class DB2DdlRenderer(val dataStore: JdbcDataStore)
    extends DdlRenderer
    with Db2ColumnTypeChangeRenderer {
  import WhiteSpaceUtil._

  /**
   * The CREATE TABLE statement comes first because each unique constraint is added afterwards by
   * addUniqueConstraint. For each constraint, that method may also emit NOT NULL alterations and a
   * reorg.
   */
  override def createTable(table: Table): Seq[SQLCommand] = {
    val createTableCommand = newSQLCommandList(createTableAsString(table))
    val uniqueConstraintCommands = table
      .getUniqueConstraints
      .asScala
      .map(addUniqueConstraint)
      .toSeq
      .flatten
    createTableCommand ++ uniqueConstraintCommands
  }

  override protected def createTableAsString(table: Table): String = {
    def columns(table: Table) = table.getColumns.asScala
      .map(columnDefinition)
      .mkString(NewLineTab, s",$NewLineTab", "")
    def pkConstraint(table: Table) = primaryKeyConstraint(table)
    // Each column is rendered by columnDefinition, and the columns are joined with a comma plus
    // NewLineTab. The primary-key clause follows the last column after a further comma.
    sql"CREATE TABLE `${table.getTableName} (${columns(table)},$NewLineTab${pkConstraint(table)}) ORGANIZE BY ROW"
  }

  override def reorgTable(tableName: String): Seq[SQLCommand] =
    newSQLCommandList(sql"CALL Sysproc.admin_cmd('REORG TABLE `$tableName')")

  /**
   * A required column ends in NOT NULL, and any other column ends in an explicit NULL.
   */
  override def columnDefinition(column: Column): String =
    sql"`${column.getColumnName} ${mapper
      .getSqlColumnDefinition(column)}${if (column.isRequired) " NOT" else ""} NULL"

  override def dropColumn(column: Column): Seq[SQLCommand] = {
    val tableName = column.getTable.getTableName
    // The reorg runs on the same table immediately after the column is dropped.
    alterDropColumn(tableName, column) ++ reorgTable(tableName)
  }

  override def dropPrimaryKeyConstraint(table: Table): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${table.getTableName} DROP PRIMARY KEY")

  override def addUniqueConstraint(
      constraint: TableUniqueConstraint
  ): Seq[SQLCommand] = {
    val addUniqueConstraintCommand = newSQLCommandList(
      sql"ALTER TABLE `${constraint.table.getTableName} ADD ${uniqueConstraint(constraint)}"
    )

    // setRequired(true) mutates each constraint column in the model, so
    // alterColumnRequiredConstraint renders SET NOT NULL for it. Primary-key columns yield no
    // statement.
    val addNotNullConstraintCommands = constraint
      .columns
      .flatMap(ucColumn =>
        alterColumnRequiredForUniqueConstraint(ucColumn.setRequired(true))
      )
    val reorgTableCommand = reorgTable(constraint.table.getTableName)
    // A reorg is added only when at least one NOT NULL alteration exists. The ADD UNIQUE statement
    // is emitted last, after the columns are altered. For example, two nullable non-key columns
    // give two SET NOT NULL statements, one REORG and then one ADD.
    val addNotNullConstraintCommandsWithReorg =
      if (addNotNullConstraintCommands.isEmpty) {
        Seq.empty
      } else {
        addNotNullConstraintCommands ++ reorgTableCommand
      }

    addNotNullConstraintCommandsWithReorg ++ addUniqueConstraintCommand
  }

  override def dropUniqueConstraint(
      constraint: TableUniqueConstraint
  ): Seq[SQLCommand] =
    newSQLCommandList(
      sql"ALTER TABLE `${constraint.table.getTableName} DROP UNIQUE `${constraint.name}"
    )

  override def alterColumnRequiredForUniqueConstraint(
      column: Column
  ): Seq[SQLCommand] =
    // Columns that belong to the primary key get no statement.
    if (isInPrimaryKey(column)) {
      Seq.empty
    } else {
      alterColumnRequiredConstraint(column)
    }

  override def alterColumnName(
      dbColumn: Column,
      newColumnName: String
  ): Seq[SQLCommand] = {
    val dbTable = dbColumn.getTable()
    val oldColumnName = dbColumn.getColumnName()
    val tableName = dbTable.getTableName
    val alterColumnNameCommand = newSQLCommandList(
      sql"ALTER TABLE `$tableName RENAME COLUMN `$oldColumnName TO `$newColumnName"
    )
    // Renaming a primary-key column drops the key, renames the column and then re-adds the key.
    // setPrimaryKeyName and setColumnName mutate the table and column before
    // addPrimaryKeyConstraint, so the re-created key is rendered from the updated model.
    if (isInPrimaryKey(dbColumn)) {
      val dropPkCommand = dropPrimaryKeyConstraint(dbTable)
      setPrimaryKeyName(dbTable)
      dbColumn.setColumnName(newColumnName)
      val createPkCommand = addPrimaryKeyConstraint(dbTable)
      dropPkCommand ++ alterColumnNameCommand ++ createPkCommand
    } else {
      alterColumnNameCommand
    }
  }

  override def alterColumnRequiredConstraint(
      column: Column
  ): Seq[SQLCommand] = {
    val tableName = column.getTable.getTableName
    // SET is chosen when the column is required, and DROP otherwise.
    val alteration = if (column.isRequired) "SET" else "DROP"
    newSQLCommandList(
      sql"ALTER TABLE `${tableName} ALTER `${column.getColumnName} ${alteration} NOT NULL"
    )
  }

  override def alterColumnType(
      modelColumn: Column,
      dbColumn: Column
  ): Seq[SQLCommand] = {
    val tableName = dbColumn.getTable.getTableName
    // Only required model columns get the extra SET NOT NULL statement after the type change.
    // Nullable model columns are never given DROP NOT NULL here. Both branches end with a reorg.
    if (modelColumn.isRequired) {
      alterColumnTypeDefinition(tableName, dbColumn, modelColumn) ++ alterColumnNotNull(
        tableName,
        dbColumn
      ) ++ reorgTable(tableName)
    } else {
      alterColumnTypeDefinition(tableName, dbColumn, modelColumn) ++ reorgTable(
        tableName
      )
    }
  }

  override def alterSequenceName(
      dbSequence: Sequence,
      modelSequenceName: String
  ): Seq[SQLCommand] = {
    // The start value is the cached actual start value if present, otherwise the value queried
    // from the database, and otherwise 1. It is stored back on dbSequence, so later calls skip the
    // query.
    val startValue = dbSequence
      .getActualStartValue
      .orElse(retrieveActualStartValue(dbSequence))
      .getOrElse(1L)
    dbSequence.setActualStartValue(startValue)
    // The last two arguments are the start value and one less. For example, a start of 42 passes
    // 42 and 41.
    val newSequence =
      new Sequence(
        dbSequence.getColumn,
        modelSequenceName,
        startValue,
        startValue - 1
      )
    // The old sequence is dropped before the renamed one is created.
    dropSequence(dbSequence) ++ createSequence(newSequence)
  }

  private def alterDropColumn(
      tableName: String,
      column: Column
  ): Seq[SQLCommand] =
    newSQLCommandList(
      sql"ALTER TABLE `$tableName DROP COLUMN `${column.getColumnName}"
    )

  override def alterTableName(
      dbTable: Table,
      newTableName: String
  ): Seq[SQLCommand] =
    newSQLCommandList(
      sql"RENAME TABLE `${dbTable.getTableName} TO `$newTableName"
    )

  private def partialAlterColumnType(tableName: String, dbColumn: Column) =
    sql"ALTER TABLE `$tableName ALTER `${dbColumn.getColumnName} SET"

  private def alterColumnTypeDefinition(
      tableName: String,
      dbColumn: Column,
      modelColumn: Column
  ): Seq[SQLCommand] =
    newSQLCommandList(
      sql"${partialAlterColumnType(tableName, dbColumn)} DATA TYPE ${mapper
        .getSqlColumnDefinition(modelColumn)}"
    )

  private def alterColumnNotNull(
      tableName: String,
      dbColumn: Column
  ): Seq[SQLCommand] =
    newSQLCommandList(
      sql"${partialAlterColumnType(tableName, dbColumn)} NOT NULL"
    )

  /**
   * NEXT VALUE FOR advances the sequence in DB2, so each call of this query consumes one value.
   */
  private def retrieveActualStartValue(dbSequence: Sequence): Option[Long] =
    executeQueryOption(
      sql"SELECT NEXT VALUE FOR `${dbSequence.getName} FROM SYSIBM.SYSDUMMY1"
    )

  /**
   * The statement from the base renderer gets ALLOW REVERSE SCANS appended.
   */
  override def createIndexAsString(index: Index): String =
    super.createIndexAsString(index) + " ALLOW REVERSE SCANS"

  /**
   * The function adds the offset, in seconds, of the transitions row for the named zone whose
   * start is at or before the instant and whose end is after it. If no row matches, it uses the
   * zone's default offset. If that is also missing, it returns the input unchanged. For example,
   * an offset of 3600 turns 12:00 into 13:00.
   */
  val function =
    sql"""CREATE FUNCTION `${DB2DdlRenderer.ToLocalDateTimeFunctionName}(utcDateTime TIMESTAMP, dstTimeZone NVARCHAR(50))
          RETURNS TIMESTAMP
          LANGUAGE SQL
          READS SQL DATA
          NO EXTERNAL ACTION
          DETERMINISTIC
          BEGIN
          DECLARE resultVar timestamp;

          SELECT utcDateTime + `${TableDefinitions
      .TransitionsTableName}.`${TableDefinitions.TransitionsOffsetColumnName} seconds INTO resultVar
            FROM `${TableDefinitions.TransitionsTableName}
            WHERE `${TableDefinitions.TransitionsTableName}.`${TableDefinitions
      .TransitionsNameColumnName} = dstTimeZone
            AND utcDateTime >= `${TableDefinitions.TransitionsTableName}.`${TableDefinitions
      .TransitionsTransitionStartColumnName}
            AND utcDateTime < `${TableDefinitions.TransitionsTableName}.`${TableDefinitions
      .TransitionsTransitionEndColumnName};

          RETURN COALESCE(
            resultVar,
            (SELECT utcDateTime + `${TableDefinitions
      .DefaultOffsetsTableName}.`${TableDefinitions.DefaultOffsetsDefaultOffsetColumnName} seconds
              FROM `${TableDefinitions.DefaultOffsetsTableName}
              WHERE `${TableDefinitions.DefaultOffsetsTableName}.`${TableDefinitions
      .DefaultOffsetsNameColumnName} = dstTimeZone),
            utcDateTime);

          END"""

  override def postSynchronizationCommands: Seq[SQLCommand] = {
    val schemaPattern = dataStore.getConfigurator.getSchemaPattern
    // The lookup passes a null catalog and the configured schema pattern. The function counts as
    // present when the result set has at least one row, and Using.resource closes the result set
    // afterwards.
    val hasFunction = execute { (metaData: DatabaseMetaData, _: JdbcDataStore) =>
      Using.resource(
        metaData.getFunctions(
          None.orNull,
          schemaPattern,
          DB2DdlRenderer.ToLocalDateTimeFunctionName
        )
      )(_.next())
    }
    if (hasFunction) {
      Nil
    } else {
      Seq(newSQLCommand(function))
    }
  }
}

object DB2DdlRenderer {
  /**
   * This name is shared by the CREATE FUNCTION text and the metadata lookup, so both refer to the
   * same function.
   */
  val ToLocalDateTimeFunctionName = "MX_TO_LOCAL_TIMESTAMP"
}
