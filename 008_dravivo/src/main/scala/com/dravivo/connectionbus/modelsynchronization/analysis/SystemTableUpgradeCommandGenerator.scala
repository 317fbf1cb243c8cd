/*
 * Produces SQL commands to run before model analysis, based on the version recorded for the
 * database sync. A recorded version below 3.0 yields no commands. Otherwise a migration helper is
 * created and asked to prevent a version downgrade, and only after that are its commands returned.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.Version
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper
import com.dravivo.logging.ILogManager

private[modelsynchronization] object SystemTableUpgradeCommandGenerator {
  def getPreAnalysisCommands(
      dbSyncVersionInfo: DatabaseSyncVersionInfo,
      datastore: JdbcDataStore,
      logManager: ILogManager,
  ): Seq[SQLCommand] = {
    // No pre-analysis commands for versions before 3.0
    if (dbSyncVersionInfo.version.compareTo(Version.parse("3.0")) < 0) {
      return Seq.empty
    }

    val preanalysisPhaseMigrationHelper = new PreanalysisPhaseMigrationHelper(datastore, logManager, dbSyncVersionInfo)
    preanalysisPhaseMigrationHelper.preventVersionDowngrade()
    preanalysisPhaseMigrationHelper.commands
  }
}
