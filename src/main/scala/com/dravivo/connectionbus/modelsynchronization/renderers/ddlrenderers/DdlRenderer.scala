/*
 * Turns the database representation of tables, columns, keys, constraints, indices and sequences
 * into DDL statement text for one SQL dialect. Each statement builder wraps its text with
 * newSQLCommand into a one-element list. The render methods append those lists, in order, to a
 * caller's java.util.List. The mixed-in traits supply the statements that have no standard form,
 * while mapper() and oqlRenderer come from the abstract dataStore, which every concrete renderer
 * must provide. Sequence statements are appended only when supportsSequences holds.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.IdentifierPool
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil.NewLineTab
import com.dravivo.connectionbus.util.SqlWriter

import scala.jdk.CollectionConverters._

/**
 * Renders the DDL of one SQL dialect. The defaults below render standard SQL, with identifiers
 * quoted by idOpenChar/idCloseChar (double quotes unless a dialect overrides them); each
 * per-database renderer overrides what its database does differently and supplies the statements
 * that have no standard form (renaming tables, columns and sequences, changing a column's type or
 * nullability).
 *
 * The Seq-returning methods build commands; the render* methods append them to a command list, in
 * the order ChangeRenderer asks for them.
 */
trait DdlRenderer
    extends SqlWriter
    with TableDefinitionRenderer
    with SequenceDefinitionRenderer
    with QueryExecutor
    with AddAndFillColumnRenderer
    with ColumnTypeChangeRenderer {

  /**
   * The data store this renderer writes for; mapper(), oqlRenderer and inheritanceRenderer all
   * reach through it, so it must be set before any statement is built.
   */
  def dataStore: JdbcDataStore

  /**
   * Both the opening and closing identifier quote are a double quote here; a dialect with other
   * quoting overrides both together so that names stay balanced.
   */
  override def idOpenChar(): String = "\""

  override def idCloseChar(): String = "\""

  /**
   * A def, not a val: the mapper and the query renderer are fetched from dataStore on each call
   * rather than cached.
   */
  def mapper(): Mapper = dataStore.getMapper

  def oqlRenderer: IOqlRenderer = dataStore.getQueryRenderer

  /**
   * Every statement builder below goes through these two, so one statement text becomes one
   * command in a single-element list.
   */
  def newSQLCommand(query: String): SQLCommand = new SqlCommandImpl(query)

  def newSQLCommandList(query: String): Seq[SQLCommand] = List(newSQLCommand(query))

  /** Database specific commands that run before the generated DDL. */
  def customSqlCommands: Seq[SQLCommand] = Nil

  /** Database specific commands that run after the synchronization. */
  def postSynchronizationCommands: Seq[SQLCommand] = Nil

  /**
   * A new InheritanceRenderer is created on each call, bound to this dialect renderer and the
   * given identifier pool.
   */
  def inheritanceRenderer(identifierPool: IdentifierPool): InheritanceRenderer =
    new InheritanceRenderer(dataStore, this, identifierPool)

  // ---- tables

  override def createTable(table: Table): Seq[SQLCommand] = newSQLCommandList(createTableAsString(table))

  /**
   * Columns one per line, then the primary key constraint and the table's unique constraints.
   */
  protected def createTableAsString(table: Table): String = {
    // The first column definition starts with NewLineTab, and the rest are joined by a comma plus
    // NewLineTab, so two columns ID and NAME each get their own line with a comma after the first.
    val columns = table.getColumns.asScala.map(columnDefinition).mkString(NewLineTab, s",$NewLineTab", "")
    val uniqueConstraints = table.getUniqueConstraints.asScala.map(uc => s",$NewLineTab${uniqueConstraint(uc)}").mkString
    // The primary key always follows the last column after a comma, and then each unique
    // constraint adds its own leading comma; with no unique constraints that part is empty.
    sql"CREATE TABLE `${table.getTableName} ($columns,$NewLineTab${primaryKeyConstraint(table)}$uniqueConstraints)"
  }

  override def dropTable(table: Table): Seq[SQLCommand] =
    newSQLCommandList(sql"DROP TABLE `${table.getTableName}")

  /** Some databases must reorganize a table after certain changes; by default nothing is needed. */
  def reorgTable(tableName: String): Seq[SQLCommand] = Nil

  // ---- columns

  override def addColumn(column: Column): Seq[SQLCommand] =
    // Reuses columnDefinition, so an added column gets the same type and nullability text as it
    // would in CREATE TABLE.
    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} ADD ${columnDefinition(column)}")

  override def dropColumn(column: Column): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${column.getTable.getTableName} DROP COLUMN `${column.getColumnName}")

  /** Name, mapped type and NULL / NOT NULL. */
  override def columnDefinition(column: Column): String =
    // A required column ends in NOT NULL and any other in NULL: a required column NAME that the
    // mapper maps to VARCHAR(200) gives NAME VARCHAR(200) NOT NULL, apart from quoting.
    sql"`${column.getColumnName} ${mapper().getSqlColumnDefinition(column)}${if (column.isRequired) " NOT" else ""} NULL"

  // ---- primary keys

  override def primaryKeyConstraint(table: Table): String = {
    val primaryKey = table.getPrimaryKey
    // A null key name leaves out the CONSTRAINT clause, giving just PRIMARY KEY (...); the key
    // columns are quoted with quoteId and joined by commas without spaces.
    val constraintText = Option(primaryKey.getName).map(name => sql"CONSTRAINT `$name ").getOrElse("")
    val columnsText = primaryKey.getColumns.asScala.map(c => quoteId(c.getColumnName)).mkString(",")
    s"${constraintText}PRIMARY KEY ($columnsText)"
  }

  override def addPrimaryKeyConstraint(table: Table): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${table.getTableName} ADD ${primaryKeyConstraint(table)}")

  override def dropPrimaryKeyConstraint(table: Table): Seq[SQLCommand] =
    // A named key is dropped by its constraint name; without a name the statement falls back to
    // DROP PRIMARY KEY.
    Option(table.getPrimaryKey.getName) match {
      case Some(name) => newSQLCommandList(sql"ALTER TABLE `${table.getTableName} DROP CONSTRAINT `$name")
      case None => newSQLCommandList(sql"ALTER TABLE `${table.getTableName} DROP PRIMARY KEY")
    }

  // ---- unique constraints

  def uniqueConstraint(constraint: TableUniqueConstraint): String = {
    // The columns keep the constraint's order and are quoted and comma-joined the same way as the
    // primary key columns.
    val columnsText = constraint.columns.map(c => quoteId(c.getColumnName)).mkString(",")
    sql"CONSTRAINT `${constraint.name} UNIQUE ($columnsText)"
  }

  override def addUniqueConstraint(constraint: TableUniqueConstraint): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${constraint.table.getTableName} ADD ${uniqueConstraint(constraint)}")

  override def dropUniqueConstraint(constraint: TableUniqueConstraint): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${constraint.table.getTableName} DROP CONSTRAINT `${constraint.name}")

  // ---- foreign key constraints

  def addForeignKeyConstraint(constraint: ForeignKeyConstraint): Seq[SQLCommand] = {
    val column = constraint.column
    val references = constraint.references
    // The constraint links one column to one referenced column; ON DELETE CASCADE is added only
    // when cascadingDeletes is set, and otherwise no delete rule is written.
    val onDelete = if (constraint.cascadingDeletes) " ON DELETE CASCADE" else ""
    newSQLCommandList(
      sql"ALTER TABLE `${column.getTable.getTableName} ADD CONSTRAINT `${constraint.name} FOREIGN KEY (`${column.getColumnName}) REFERENCES `${references.getTable.getTableName} (`${references.getColumnName})$onDelete")
  }

  def dropForeignKeyConstraint(constraint: ForeignKeyConstraint): Seq[SQLCommand] =
    newSQLCommandList(sql"ALTER TABLE `${constraint.column.getTable.getTableName} DROP CONSTRAINT `${constraint.name}")

  // ---- indices

  def createIndexAsString(index: Index): String = {
    val columnsText = index.getColumns.asScala.map { indexColumn =>
      // Only DESC renders as DESC; every other sort direction value renders as ASC, so each column
      // carries an explicit direction.
      val direction = if (indexColumn.getSortDirection == SortDirection.DESC) "DESC" else "ASC"
      s"${quoteId(indexColumn.getColumn.getColumnName)} $direction"
    }.mkString(",")
    sql"CREATE INDEX `${index.getName} ON `${index.getTable.getTableName} ($columnsText)"
  }

  def createIndex(index: Index): Seq[SQLCommand] = newSQLCommandList(createIndexAsString(index))

  /**
   * The standard form names only the index, not its table; dropIndex wraps this text as one
   * command.
   */
  def dropIndexCommand(index: Index): String = sql"DROP INDEX `${index.getName}"

  def dropIndex(index: Index): Seq[SQLCommand] = newSQLCommandList(dropIndexCommand(index))

  // ---- sequences (only rendered where the database supports them)

  override def createSequence(sequence: Sequence): Seq[SQLCommand] = {
    // START WITH is written only for a start value above 1: a value of 1 or less leaves it out,
    // while 100 gives START WITH 100.
    val startWithText = if (sequence.getStartValue > 1) s" START WITH ${sequence.getStartValue}" else ""
    newSQLCommandList(sql"CREATE SEQUENCE `${sequence.getName} AS BIGINT$startWithText")
  }

  override def alterSequence(sequence: Sequence): Seq[SQLCommand] =
    // Unlike createSequence, the restart value is always written, even when it is 1.
    newSQLCommandList(sql"ALTER SEQUENCE `${sequence.getName} RESTART WITH ${sequence.getStartValue}")

  override def dropSequence(sequence: Sequence): Seq[SQLCommand] =
    newSQLCommandList(sql"DROP SEQUENCE `${sequence.getName}")

  // ---- appending to a command list

  private def append(commands: java.util.List[SQLCommand], toAdd: Seq[SQLCommand]): Unit =
    // Adds the commands in their Seq order after whatever the list already holds; an empty Seq
    // adds nothing.
    toAdd.foreach(commands.add)

  /**
   * Appends the database specific commands that run before the DDL; with the default Nil the list
   * is left unchanged.
   */
  def renderCustomSqlCommands(commands: java.util.List[SQLCommand]): Unit = append(commands, customSqlCommands)

  def renderCreateTable(commands: java.util.List[SQLCommand], table: Table): Unit = append(commands, createTable(table))

  def renderDropTable(commands: java.util.List[SQLCommand], table: Table): Unit = append(commands, dropTable(table))

  def renderAlterTableName(commands: java.util.List[SQLCommand], dbTable: Table, newTableName: String): Unit =
    append(commands, alterTableName(dbTable, newTableName))

  def renderAddColumn(commands: java.util.List[SQLCommand], column: Column): Unit = append(commands, addColumn(column))

  def renderAddAndFillColumn(commands: java.util.List[SQLCommand], column: Column): Unit =
    append(commands, addAndFillColumn(column))

  def renderDropColumn(commands: java.util.List[SQLCommand], column: Column): Unit = append(commands, dropColumn(column))

  def renderAlterColumnName(commands: java.util.List[SQLCommand], dbColumn: Column, newColumnName: String): Unit =
    append(commands, alterColumnName(dbColumn, newColumnName))

  def renderColumnTypeChange(commands: java.util.List[SQLCommand], dbColumn: Column, modelColumn: Column): Unit =
    append(commands, columnTypeChange(dbColumn, modelColumn))

  def renderAddUniqueConstraint(commands: java.util.List[SQLCommand], constraint: TableUniqueConstraint): Unit =
    append(commands, addUniqueConstraint(constraint))

  def renderDropUniqueConstraint(commands: java.util.List[SQLCommand], constraint: TableUniqueConstraint): Unit =
    append(commands, dropUniqueConstraint(constraint))

  def renderAddForeignKeyConstraint(commands: java.util.List[SQLCommand], constraint: ForeignKeyConstraint): Unit =
    append(commands, addForeignKeyConstraint(constraint))

  def renderDropForeignKeyConstraint(commands: java.util.List[SQLCommand], constraint: ForeignKeyConstraint): Unit =
    append(commands, dropForeignKeyConstraint(constraint))

  def renderCreateIndex(commands: java.util.List[SQLCommand], index: Index): Unit = append(commands, createIndex(index))

  def renderDropIndex(commands: java.util.List[SQLCommand], index: Index): Unit = append(commands, dropIndex(index))

  def renderCreateSequence(commands: java.util.List[SQLCommand], sequence: Sequence): Unit =
    // When supportsSequences is false, this method and the other sequence render methods append
    // nothing, so callers need not check it themselves.
    if (supportsSequences) append(commands, createSequence(sequence))

  def renderAlterSequence(commands: java.util.List[SQLCommand], sequence: Sequence): Unit =
    if (supportsSequences) append(commands, alterSequence(sequence))

  def renderAlterSequenceName(commands: java.util.List[SQLCommand], dbSequence: Sequence, modelSequenceName: String): Unit =
    if (supportsSequences) append(commands, alterSequenceName(dbSequence, modelSequenceName))

  def renderDropSequence(commands: java.util.List[SQLCommand], sequence: Sequence): Unit =
    if (supportsSequences) append(commands, dropSequence(sequence))
}

object DdlRenderer {
  /** The renderer of the data store's database, as its configurator creates it. */
  def getInstance(dataStore: JdbcDataStore): DdlRenderer = dataStore.getConfigurator.getDdlRenderer(dataStore)
}
