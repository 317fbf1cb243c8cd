/*
 * Works out which schema changes a JDBC database needs to match a source mapping model. It first
 * fetches the database's sync version info. When there is none, the database is treated as new:
 * creation of every system table is planned, and then the source model is compared against an
 * empty model. When there is version info, any pending system-table upgrade commands win and end
 * the analysis. Otherwise the live database model is read and compared. Subclasses supply the
 * sequence, removal and update steps, which run in that fixed order, and the result carries
 * whatever tableChanges holds afterwards.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.changeinfo.{DatabaseChangeInfo, DatabaseSyncVersionInfo, TableChangeInfo}
import com.dravivo.connectionbus.modelsynchronization.{ForeignKeyConstraintHelpers, UniqueConstraintHelpers}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{MappingModel, MappingUpdater}
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.DatabaseMappingReader
import com.dravivo.logging.ILogManager

import java.util
import java.util.UUID
import java.util.function.Supplier
import scala.jdk.CollectionConverters._

/**
  * Analyzes the difference between a given source mapping model and the mapping model based on the database structure.
  *
  */
abstract class DatabaseAnalyzerBase(dataStore: JdbcDataStore, logManager: ILogManager, representationConverter: RepresentationConverter)
  extends RemotePrimaryKeyAnalyzer(representationConverter)
  with UniqueConstraintHelpers
  with ForeignKeyConstraintHelpers
  with RemoteElementMigrationHelpers {

  protected val getMapper: Mapper = dataStore.getMapper
  protected val getRepresentationConverter: RepresentationConverter = representationConverter

  /**
   * Insertion-ordered, so the result lists table changes in the order they were added. Nothing in
   * this class clears it, so entries stay for later analyses on the same instance.
   */
  protected val tableChanges: util.Map[UUID, TableChangeInfo] = new util.LinkedHashMap

  protected def collectDatabaseRemovals(databaseModel: MappingModel, sourceMappingModel: MappingModel, mappingUpdater: MappingUpdater): Unit

  protected def collectDatabaseUpdates(databaseModel: MappingModel, sourceMappingModel: MappingModel, mappingUpdater: MappingUpdater, mapper: Mapper): Unit

  protected def setSequenceCurrentDbValueInformation(databaseModel: MappingModel, sourceMappingModel: MappingModel): Unit

  @throws[ConnectionBusRuntimeException]
  private[modelsynchronization] def analyzeAndFillMigrationCommands(
    migrationCommands: util.List[SQLCommand],
    sourceMappingModelSupplier: Supplier[MappingModel],
    updateNameMappingsFromDb: Boolean
  ): DatabaseChangeInfo = {
    // This call also enforces the minimum engine version and throws before any analysis when the
    // database is too old.
    val maybeDbSyncVersionInfo = new DatabaseSyncVersionInfoFetcher(dataStore).fetch

    // analyzeExistingDatabase is partially applied into a function of the version info. Because
    // getOrElse takes its argument by name, the new-database analysis runs only when the fetch
    // returns None.
    maybeDbSyncVersionInfo
      .map(analyzeExistingDatabase(migrationCommands, sourceMappingModelSupplier, updateNameMappingsFromDb))
      .getOrElse(analyzeNewDatabase(sourceMappingModelSupplier, updateNameMappingsFromDb)) // new DB
  }

  private def analyzeNewDatabase(sourceMappingModelSupplier: Supplier[MappingModel], updateNameMappingsFromDb: Boolean) = {
    val configurator = dataStore.getConfigurator
    // Built-in system table definitions come first, followed by any extra system tables from the
    // configurator.
    val systemTables = SystemTablesDefinitions.getSystemTables(configurator) ++ configurator.getSystemTables.asScala

    val systemTablesCreationInfo = systemTables
      .map { systemTable =>
        // Each system table gets a change entry with null as its first argument and is flagged for
        // creation.
        val tableChangeInfo = new TableChangeInfo(null, systemTable)
        tableChangeInfo.createTable = true
        tableChangeInfo
      }

    // With an empty database model, everything in the source model is compared against nothing. No
    // version info is attached because none exists yet.
    val dbChangeInfo = getModelRelatedDbChangeInfo(MappingModel.empty, sourceMappingModelSupplier, None, updateNameMappingsFromDb)
    // System table creations are placed ahead of the model-related table changes.
    val allTableChangeInfos = systemTablesCreationInfo ++ dbChangeInfo.tableChangeInfos

    dbChangeInfo.copy(tableChangeInfos = allTableChangeInfos)
  }

  private def analyzeExistingDatabase(migrationCommands: util.List[SQLCommand], sourceMappingModelSupplier: Supplier[MappingModel], updateNameMappingsFromDb: Boolean)
                                     (dbSyncVersionInfo: DatabaseSyncVersionInfo) = {
    val systemTableUpgradeCommands = SystemTableUpgradeCommandGenerator.getPreAnalysisCommands(dbSyncVersionInfo, dataStore, logManager)
    val hasSystemTableUpgradeCommands = systemTableUpgradeCommands.nonEmpty

    // Has a side effect: it appends the upgrade commands to the caller's list. It returns no table
    // changes and an empty model.
    def getSystemTableUpgradeDbChangeInfo: DatabaseChangeInfo = {
      migrationCommands.addAll(systemTableUpgradeCommands.asJavaCollection)
      DatabaseChangeInfo(MappingModel.empty, Seq.empty, Some(dbSyncVersionInfo))
    }

    // When we have system table upgrade commands, only the system table upgrade change info is returned.
    if(hasSystemTableUpgradeCommands) getSystemTableUpgradeDbChangeInfo else {
      // The database structure is read only when no system-table upgrade is pending.
      val databaseModel = DatabaseMappingReader.getDatabaseMappingModel(dataStore.getConnectionManager)
      getModelRelatedDbChangeInfo(databaseModel, sourceMappingModelSupplier, Some(dbSyncVersionInfo), updateNameMappingsFromDb)
    }
  }

  private def getModelRelatedDbChangeInfo(
    databaseModel: MappingModel
    , sourceMappingModelSupplier: Supplier[MappingModel]
    , maybeDbSyncVersionInfo: Option[DatabaseSyncVersionInfo]
    , updateNameMappingsFromDb: Boolean
  ): DatabaseChangeInfo = {
    val mappingUpdater = new MappingUpdater(dataStore)
    // This runs before the supplier is called, so the source model is obtained only after the
    // mapper's name mappings reflect the database.
    if (updateNameMappingsFromDb) {
      getMapper.updateNameMappings(databaseModel)
    }

    val sourceMappingModel = sourceMappingModelSupplier.get

    // Sequence information is set before removals and updates are collected, and removals are
    // collected before updates.
    setSequenceCurrentDbValueInformation(databaseModel, sourceMappingModel)

    collectDatabaseRemovals(databaseModel, sourceMappingModel, mappingUpdater)
    collectDatabaseUpdates(databaseModel, sourceMappingModel, mappingUpdater, getMapper)

    DatabaseChangeInfo(
      databaseModel
      , tableChanges.values.asScala.toSeq
      , maybeDbSyncVersionInfo
    )
  }
}
