/*
 * Works out how a database must change to match the domain model and packages the resulting SQL
 * into a ModelSynchronizationInformation. analyzeAndRender first runs a DatabaseAnalyzer pass that
 * may yield migration commands. If any exist, only those are returned and the result is left not
 * ready. Otherwise it returns the schema changes from ChangeRenderer plus commands that record the
 * version. Between analysis and rendering, validateConstraints counts duplicate values in existing
 * columns that are about to get unique constraints, and UniquenessSyncMode decides whether
 * findings throw, are only logged, or are not checked.
 */
package com.dravivo.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.modelsynchronization.{DatabaseSynchronizationInformation, SQLCommand}
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater._
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.DatabaseAnalyzer
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper
import com.dravivo.connectionbus.modelsynchronization.renderers.ChangeRenderer
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.connectionbus.{
  ConnectionBusImpl,
  ConnectionBusRuntimeException,
  IdentifierPool,
  Version
}
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogManager

import java.sql.SQLException
import java.util.Date
import scala.jdk.CollectionConverters._
import scala.jdk.FunctionConverters._
import scala.util.Using

object ModelSynchronizationUpdater {

  /**
   * Disabled skips the duplicate check. DiagnoseUniqueness logs violations and renders the schema
   * without new uniqueness constraints. EnforceUniqueness throws on any violation.
   */
  sealed trait UniquenessSyncMode
  object UniquenessSyncMode {
    object Disabled extends UniquenessSyncMode
    object DiagnoseUniqueness extends UniquenessSyncMode
    object EnforceUniqueness extends UniquenessSyncMode
  }

  private val Version3 = Version.parse("3.0")

  /**
   * A column that the sync will create holds no rows yet, so it cannot contain duplicates. The
   * Option guard treats a change entry without a model column as no match.
   */
  private def shouldCreateColumn(tableChangeInfo: TableChangeInfo, columnName: String): Boolean = {
    tableChangeInfo.getColumnChangeInfoCollection.asScala.exists(info =>
      info.shouldCreateColumn() && Option(info.getModelColumn).exists(_.getColumnName == columnName)
    )
  }

  /**
   * Resolves a model column name to the column as it currently exists in the database. When a
   * rename is pending, the change entry's db column is used; otherwise the table is searched under
   * the same name.
   */
  private[modelsynchronization] def lookupDbColumn(tableChangeInfo: TableChangeInfo, columnName: String): Column = {
    val columnChangeInfo = tableChangeInfo.getColumnChangeInfoCollection.asScala.find(info =>
      info.shouldAlterColumnName() && info.getModelColumn.getColumnName == columnName
    )
    columnChangeInfo.fold(tableChangeInfo.getDbTable.getColumn(columnName)) { info => info.getDbColumn }
  }

  /**
   * Builds SELECT COUNT(*) FROM (SELECT col FROM table GROUP BY col HAVING COUNT(col) > 1) inner,
   * which counts duplicated values, not duplicate rows. For values a, a, b, c, c, c, the groups a
   * (2) and c (3) qualify, giving 2. Because COUNT(col) skips nulls, nulls never count as
   * duplicates.
   */
  private def createValidationQuery(tableName: String, columnName: String): SelectQuery = {
    val innerQuery = new SelectQuery()
    innerQuery.addFrom(tableName)

    val columnLocation = new SelectorLocation(columnName)
    innerQuery.addSelectColumns(columnLocation)
    innerQuery.setGroupColumns(new SelectColumns(columnLocation))
    val havingCountExpr = new AggregateExpr(AggregateFunction.COUNT, columnLocation)
    val whereTerm = new WhereTerm(WhereTermOperatorType.GREATER, havingCountExpr, new ValueInt(1L))
    innerQuery.setHaving(new WhereClause(whereTerm))

    val mainQuery = new SelectQuery()
    val mainCountExpr = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation("*"))
    mainQuery.addSelectColumns(mainCountExpr)
    mainQuery.addFroms(new SubQuery(innerQuery).setAlias("inner"))

    mainQuery
  }

}

class ModelSynchronizationUpdater(datastore: JdbcDataStore, logManager: ILogManager, model: Model, uniquenessSyncMode: UniquenessSyncMode, preAnalysisMigrationVersion: Version, identifierPool: IdentifierPool) {

  private val logger = logManager.getLogNode("ConnectionBus")

  /**
   * The callback builds the source mapping model from a flag that says whether uniqueness
   * constraints are included. Pending migrations take priority: schema rendering and version
   * bookkeeping happen only when no migration is needed.
   */
  def analyzeAndRender(syncModeEnabledToSourceModel: Boolean => MappingModel) = {
    val commands = new java.util.ArrayList[SQLCommand]
    var isReady = true
    var synchronizationReason = DatabaseSynchronizationInformation.NoReason

    var dbChangeInfo = analyzeAndFillMigrationCommands(commands, () => syncModeEnabledToSourceModel(uniquenessSyncMode != UniquenessSyncMode.Disabled))

    // Uses the first analysis, so uniqueness constraints are included unless the mode is Disabled.
    // It also runs when migrations are pending.
    validateConstraints(dbChangeInfo)

    if (commands.size > 0) {
      synchronizationReason = DatabaseSynchronizationInformation.MigrationUpdate

      isReady = false
    } else {
      // Test supported version
      val version = dbChangeInfo.databaseSyncVersionInfo.map(_.version)
      // A sync version below 3.0, such as 2.5, is rejected. A missing version record passes and is
      // handled as an insert below.
      version.filter(_.compareTo(Version3) < 0).foreach(version => throw new ConnectionBusRuntimeException(s"Unsupported database version '$version'"))

      if (uniquenessSyncMode == UniquenessSyncMode.DiagnoseUniqueness) {
        // when only diagnosing, analyze again with uniqueness sync disabled
        dbChangeInfo = analyzeAndFillMigrationCommands(new java.util.ArrayList[SQLCommand], () => syncModeEnabledToSourceModel(false))
      }

      // update ddl commands.
      val changeRenderer = new ChangeRenderer(datastore, identifierPool)
      commands.addAll(changeRenderer.getSqlCommands(dbChangeInfo))
      synchronizationReason = DatabaseSynchronizationInformation.DomainModelUpdate

      // Version rows are written only when there is DDL to run. With no version record, a new one
      // is inserted that includes the pre-analysis migration version; otherwise the existing
      // record is updated.
      if (commands.size > 0) {
        val mappingUpdater = new MappingUpdater(datastore)
        if (version.isEmpty) {
          // insert version info
          mappingUpdater.addInsertVersionCommands(commands, ConnectionBusImpl.VERSION, new Date, PreanalysisPhaseMigrationHelper.VERSION)
        } else {
          // update version info
          mappingUpdater.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date)
        }
      }
    }

    val oqlRenderer = datastore.getQueryRenderer
    val dbSynchronizationInformation = new ModelSynchronizationInformation(oqlRenderer, datastore.getConnectionManager)

    commands.forEach(dbSynchronizationInformation.addDDLCommand)
    dbSynchronizationInformation.setReason(synchronizationReason)
    if (isReady)
      dbSynchronizationInformation.setReady()
    dbSynchronizationInformation
  }

  /**
   * A new analyzer is created for each call, so the two passes in analyzeAndRender share no
   * analyzer state.
   */
  private def analyzeAndFillMigrationCommands(migrationCommands: java.util.List[SQLCommand], getSourceMappingModel: () => MappingModel): DatabaseChangeInfo = {
    val databaseAnalyzer = new DatabaseAnalyzer(datastore, logManager, preAnalysisMigrationVersion)
    databaseAnalyzer.analyzeAndFillMigrationCommands(migrationCommands, getSourceMappingModel.asJava, true)
  }

  private[modelsynchronization] def validateConstraints(dbChangeInfo: DatabaseChangeInfo): Unit = {
    if (uniquenessSyncMode == UniquenessSyncMode.Disabled)
      return

    logger.info("Starting uniqueness constraint violation diagnostics...")

    // All offending columns are collected first, so the message lists every violation rather than
    // only the first.
    val validationErrors = analyzeConstraints(dbChangeInfo)
    if (validationErrors.nonEmpty) {
      val exceptionMessage = buildExceptionMessage(validationErrors.map(renderModelInfo))
      if (uniquenessSyncMode == UniquenessSyncMode.EnforceUniqueness) {
        throw new ConnectionBusRuntimeException(exceptionMessage)
      } else {
        logger.error(exceptionMessage)
      }
    } else {
      logger.info("Uniqueness constraint violation diagnostics has been successfully finished. No violations are found.")
    }
  }

  /**
   * Maps a database column back to model names through the datastore mapper, and throws if the
   * attribute cannot be resolved. The object is labelled an entity when its name is a model entity
   * type, and an association otherwise.
   */
  private def renderModelInfo(column: Column): String = {
    val modelObjectName = datastore.getMapper.getModelObjectName(column.getTable.getTableName)
    val modelAttributeName = datastore.getMapper.getModelColumnName(column.getTable.getTableName, column.getColumnName)
    if (modelAttributeName == null) throw new ConnectionBusRuntimeException(s"Could not resolve column '$column'");

    val isEntity = model.entityTypesByName.contains(modelObjectName)
    val (objectType, attributeType) = if (isEntity) ("entity", "attribute") else ("association", "column")
    s"$objectType: $modelObjectName, $attributeType: $modelAttributeName"
  }

  /**
   * Violations are joined with "; ", and the plural s is added only for more than one. For
   * example, two columns give "violations [entity: A, attribute: x; entity: B, attribute: y]".
   */
  private def buildExceptionMessage(exceptions: Seq[String]): String = {
    val violations = exceptions.mkString("; ")
    s"Detected unique constraint violation${if (exceptions.size > 1) "s" else ""} [$violations] " +
      s"Since Dravivo 9, only Database Uniqueness Validation is supported. If your project still uses Runtime Uniqueness Validation, please contact support."
  }

  /**
   * Checks only tables that already exist and are not remote primary key tables. A column that
   * appears in several new constraints is queried once per constraint and can appear more than
   * once in the result.
   */
  private[modelsynchronization] def analyzeConstraints(dbChangeInfo: DatabaseChangeInfo): Seq[Column] = {
    for {
      tableChangeInfo <- dbChangeInfo.tableChangeInfos if tableChangeInfo.dbTableExists && !tableChangeInfo.getDbTable.isRemotePrimaryKeyTable
      uniqueConstraint <- tableChangeInfo.getUniqueConstraintsToCreate.asScala
      modelColumn <- uniqueConstraint.columns
      validatedColumn <- validate(tableChangeInfo, modelColumn)
    } yield validatedColumn
  }

  /**
   * Returns the database column when at least one duplicated value exists. The count is logged at
   * info level while diagnosing and at trace level otherwise.
   */
  private def validate(tableChangeInfo: TableChangeInfo, modelColumn: Column): Option[Column] = {
    // no need to validate if we're gonna create the column
    if (shouldCreateColumn(tableChangeInfo, modelColumn.getColumnName)) return None

    val dbColumn = lookupDbColumn(tableChangeInfo, modelColumn.getColumnName)
    val mainQuery = createValidationQuery(dbColumn.getTable.getTableName, dbColumn.getColumnName)
    val query = datastore.getQueryRenderer.render(mainQuery).toString

    val amountOfDuplicates = executeValidationQuery(query)
    val modelInfo = renderModelInfo(modelColumn)
    val logMessage = s"Detected $amountOfDuplicates uniqueness constraint violations for [$modelInfo]"

    if (uniquenessSyncMode == UniquenessSyncMode.DiagnoseUniqueness) {
      logger.info(logMessage)
    } else {
      logger.trace(logMessage)
    }
    Option.when(amountOfDuplicates > 0)(dbColumn)
  }

  /**
   * The result set, statement and connection close in reverse order, even when the query fails.
   * The single-row aggregate result is read from its first column, and any SQLException is
   * rethrown as ConnectionBusRuntimeException.
   */
  private[modelsynchronization] def executeValidationQuery(query: String): Long = {
    try {
      Using.resource(datastore.getConnection()) { connection =>
        Using.resource(connection.createStatement) { statement =>
          Using.resource(statement.executeQuery(query)) { resultSet =>
            resultSet.next
            resultSet.getLong(1)
          }
        }
      }
    } catch {
      case e: SQLException => throw new ConnectionBusRuntimeException(e)
    }
  }
}
