/*
 * Checks a JDBC database's engine version against the mapper's minimum and then reads the stored
 * sync versions and last sync date. fetch borrows one connection, logs the product and version,
 * and throws when the engine is too old. Otherwise it records the major and minor version on the
 * mapper before handing the same connection to the version-table reader. The connection is closed
 * whether fetch succeeds or fails.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo

import java.sql.SQLException

class DatabaseSyncVersionInfoFetcher(dataStore: JdbcDataStore) {
  private val logger = dataStore.getCore.getLogger("ConnectionBus")
  private val mapper = dataStore.getMapper
  private val mc = new MappingConstants(mapper)

  def fetch: Option[DatabaseSyncVersionInfo] = {
    logger.debug(getInfo)

    val connection = dataStore.getConnection
    try {
      val metaData = connection.getMetaData
      val majorVersion = metaData.getDatabaseMajorVersion
      val minorVersion = metaData.getDatabaseMinorVersion
      val databaseInfo = metaData.getDatabaseProductName + " " + metaData.getDatabaseProductVersion
      val mimimumMajorVersion = mapper.getMinimumMajorVersion
      val mimimumMinorVersion = mapper.getMinimumMinorVersion
      logger.info("Database product information: " + databaseInfo)
      logger.info("Database engine version: " + majorVersion + "." + minorVersion)
      // The minor version counts only when the major versions are equal. With a minimum of 9.6,
      // 9.5 throws while 10.0 passes.
      if (majorVersion < mimimumMajorVersion || (majorVersion == mimimumMajorVersion && minorVersion < mimimumMinorVersion)) throw new ConnectionBusRuntimeException("Minimal database version must be " + mimimumMajorVersion + "." + mimimumMinorVersion + ". You have connected to version " + databaseInfo + ".")
      else {
        // The mapper is told the engine version only after the check passes.
        mapper.setMajorDatabaseVersion(majorVersion)
        mapper.setMinorDatabaseVersion(minorVersion)
        SystemVersionTableUtils.getVersionsAndLastSyncDate(mc, dataStore.getConfigurator, connection)
      }
    }
    catch {
      // Only SQLException is wrapped. The version-check exception passes through unchanged.
      case e: SQLException =>
        throw new ConnectionBusRuntimeException(e)
    }
    finally {
      connection.close()
    }
  }

  private def getInfo: String = s"Database: '${dataStore.getIdentifier}'"
}
