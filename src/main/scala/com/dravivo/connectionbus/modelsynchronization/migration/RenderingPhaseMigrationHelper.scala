package com.dravivo.connectionbus.modelsynchronization.migration

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

import scala.jdk.CollectionConverters._

/**
 * Commands that the rendering phase puts around the generated DDL: before it, the database
 * specific pre-synchronization commands of the data store's configurator (only for an existing
 * database, i.e. when a synchronized version is recorded); after it, the DDL renderer's
 * post-synchronization commands.
 */
class RenderingPhaseMigrationHelper(dataStore: JdbcDataStore, dbChangeInfo: DatabaseChangeInfo, ddlRenderer: DdlRenderer) {

  def getPreSynchronizationCommands: java.util.List[SQLCommand] = {
    val commands = new java.util.ArrayList[SQLCommand]()
    dbChangeInfo.databaseSyncVersionInfo.foreach { versionInfo =>
      commands.addAll(
        dataStore.getConfigurator.getPresynchronizationCommands(dataStore, versionInfo.version, dbChangeInfo.databaseModel))
    }
    commands
  }

  def getPostSynchronizationCommands: java.util.List[SQLCommand] =
    new java.util.ArrayList[SQLCommand](ddlRenderer.postSynchronizationCommands.asJava)
}
