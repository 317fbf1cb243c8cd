package com.dravivo.connectionbus.modelsynchronization.migration

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.{MappingConstants, MappingUpdater}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo
import com.dravivo.connectionbus.modelsynchronization.migration.preanalysis._
import com.dravivo.connectionbus.{ConnectionBusRuntimeException, Version}
import com.dravivo.logging.ILogManager

import scala.jdk.CollectionConverters._

object PreanalysisPhaseMigrationHelper {
  /**
   * The last step in commands is keyed on VERSION itself, so raising it without adding a new step
   * would rerun the dravivo version column step on databases already at the old VERSION.
   */
  val VERSION_STRING = "4.2.0"
  val VERSION: Version = Version.parse(VERSION_STRING)

  val VERSION_4_1_0_STRING = "4.1.0"
  val VERSION_4_0_0_STRING = "4.0.0"
  val VERSION_3_1_0_STRING = "3.1.0"
  val VERSION_3_0_0_STRING = "3.0.0"
  val VERSION_2_0_1_STRING = "2.0.1"
  val VERSION_2_0_0_STRING = "2.0.0"

  val VERSION_4_1_0: Version = Version.parse(VERSION_4_1_0_STRING)
  val VERSION_4_0_0: Version = Version.parse(VERSION_4_0_0_STRING)
  val VERSION_3_1_0: Version = Version.parse(VERSION_3_1_0_STRING)
  val VERSION_3_0_0: Version = Version.parse(VERSION_3_0_0_STRING)
  val VERSION_2_0_1: Version = Version.parse(VERSION_2_0_1_STRING)
  val VERSION_2_0_0: Version = Version.parse(VERSION_2_0_0_STRING)
}

/**
  * Class to support the pre-analysis phase migration of the connection bus framework.
  * It is used to keep track of the pre-analysis phase version of the database.
  *
  * The VERSION field holds the current version of the migration helper class. The database can have an older version,
  * then the list of the necessary migration sql commands will be collected by calling the [[commands]] method.
  *
  * When a new pre-analysis phase migration is created, set the VERSION field (and the related VERSION_STRING) to the
  * new migration version, and extend the [[commands]] accordingly, by using the [[getMigrationCommands]] method.
  */
class PreanalysisPhaseMigrationHelper(
  dataStore: JdbcDataStore,
  logManager: ILogManager,
  dbSyncVersionInfo: DatabaseSyncVersionInfo) {
  /**
   * Read once at construction, so every step compares against the stored version as it was before
   * any generated version-update command runs.
   */
  val currentVersion: Version = dbSyncVersionInfo.preAnalysisMigrationVersion

  lazy val mc: MappingConstants = {
    new MappingConstants(dataStore.getMapper)
  }

  lazy val mappingUpdater: MappingUpdater = {
    new MappingUpdater(dataStore)
  }

  lazy val logNode = {
    logManager.getLogNode("ConnectionBus_Validation")
  }

  def preventVersionDowngrade(): Unit = {
    val dravivoVersion = dbSyncVersionInfo.dravivoVersion
    val newVersion = PreanalysisPhaseMigrationHelper.VERSION
    // Only a strictly newer stored version fails; an equal version passes.
    if (currentVersion.compareTo(newVersion) > 0) {
      throw new ConnectionBusRuntimeException(
        s"The database version is of Dravivo '$dravivoVersion' which can not be downgraded to older Dravivo versions."
      )
    }
  }

  def commands: Seq[SQLCommand] = {
    logNode.debug(s"Current pre-analysis migration version: $currentVersion")

    val ddlRenderer = dataStore.getConfigurator.getDdlRenderer(dataStore)

    // Steps stay in ascending version order, each followed by its own version update, so a
    // database at 3.0.0 gets the 3.1.0, 4.0.0, 4.1.0 and 4.2.0 steps in that sequence. Configurator
    // commands are always requested last, given the original version.
    getMigrationCommands(PreanalysisPhaseMigrationHelper.VERSION_2_0_0,
      AssociationPrimaryKeyIndexAdministration.commands(mc, ddlRenderer)
    ) ++
      getMigrationCommands(PreanalysisPhaseMigrationHelper.VERSION_3_0_0,
        UniqueConstraintsAdministration.createTableCommands(mc, ddlRenderer)
      ) ++
      getMigrationCommands(PreanalysisPhaseMigrationHelper.VERSION_3_1_0,
        AddIsRemoteColumnToEntity.commands(mc, ddlRenderer)
      ) ++
      getMigrationCommands(PreanalysisPhaseMigrationHelper.VERSION_4_0_0,
        RemotePrimaryKeyAdministration.createTableCommands(mc, ddlRenderer) ++
          AddHasRemotePrimaryKeyColumnToEntity.commands(mc, ddlRenderer)
      ) ++
      getMigrationCommands(PreanalysisPhaseMigrationHelper.VERSION_4_1_0,
        AddDravivoVersionColumnToSystemVersion.commands(mc, ddlRenderer)
      ) ++
      getMigrationCommands(PreanalysisPhaseMigrationHelper.VERSION,
        AddForeignKeyConstraintNameColumnsToAssociation.commands(mc, ddlRenderer)
      ) ++
      dataStore.getConfigurator.getPreanalysisMigrationCommands(dataStore, currentVersion).asScala
  }

  /**
    * Helper function to easily construct migration commands for a pre-analysis migration.
    * It also updates the pre-analysis migration version in the database accordingly.
    *
    * @param versionToCheck Version number to compare against the current version of the database.
    *                       This should be the new version number introduced in the VERSION field
    * @param commands       SQLCommand generator that only runs when the version in the database is indeed outdated
    * @return The resulting migration commands
    */
  private def getMigrationCommands(versionToCheck: Version, commands: => Seq[SQLCommand]): Seq[SQLCommand] = {
    // Strictly less, so a database already at versionToCheck skips the step. Because commands is
    // by-name, skipped generators never run.
    if (currentVersion.compareTo(versionToCheck) < 0) {
      commands ++ mappingUpdater.updatePreanalysisVersionCommands(versionToCheck).asScala
    } else Seq.empty
  }

}
