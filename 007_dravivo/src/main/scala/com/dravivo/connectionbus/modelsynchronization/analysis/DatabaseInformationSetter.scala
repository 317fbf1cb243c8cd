/*
 * Reads the database's metadata through a connection from the data store and rejects servers older
 * than the mapper's minimum version. It then records the detected major and minor version on the
 * mapper. When a system version table exists, it copies the runtime version, last sync date and
 * pre-analysis migration version from that table into the change info. The connection is opened
 * and closed within a single call, and SQL errors come out as ConnectionBusRuntimeException.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import java.sql.Connection
import java.sql.SQLException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.Version
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemVersionTableUtils

class DatabaseInformationSetter(dataStore: JdbcDataStore) {

  private val logger = dataStore.getCore.getLogger("ConnectionBus")
  private val mapper = dataStore.getMapper
  private val mc = new MappingConstants(mapper)

  def setDatabaseInformation(dbChangeInfo: DatabaseChangeInfo): Unit = {
    logger.debug(getInfo)
    try {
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
      // The major version is compared first, and the minor version only when the majors are equal:
      // with a minimum of 9.4, a 9.3 server fails while 10.0 passes despite its minor 0.
      if (majorVersion < mimimumMajorVersion || (majorVersion == mimimumMajorVersion && minorVersion < mimimumMinorVersion)) {
        throw new ConnectionBusRuntimeException(
          "Minimal database version must be " +
            mimimumMajorVersion +
            "." +
            mimimumMinorVersion +
            ". You have connected to version " +
            databaseInfo +
            "."
        )
      }
      // These are set only after the check passes, so an unsupported version is not stored on the
      // mapper.
      mapper.setMajorDatabaseVersion(majorVersion)
      mapper.setMinorDatabaseVersion(minorVersion)

      setVersionsAndLastSyncDate(dbChangeInfo, connection)

      } finally {
        // This runs on success and on any exception, including the version rejection above.
        connection.close
      }
    } catch {
      // Only SQL failures are wrapped here; other exceptions pass through unchanged.
      case e: SQLException => {
        throw new ConnectionBusRuntimeException(e)
      }
    }
  }

  private def setVersionsAndLastSyncDate(dbChangeInfo: DatabaseChangeInfo, connection: Connection) {
    // Without a version table, the change info is left untouched.
    if (SystemVersionTableUtils.hasVersionTable(mc, dataStore.getConfigurator, connection)) {
      val (versionNumber, lastSyncDate, preAnalysisMvn, _, _) = SystemVersionTableUtils.getSystemVersionTableContents(mc, dataStore.getConfigurator, connection)
      dbChangeInfo.setRuntimeVersion(Version.parse(versionNumber))
      dbChangeInfo.setLastSyncDate(lastSyncDate)
      dbChangeInfo.setPreAnalysisMigrationVersionNumber(Version.parse(preAnalysisMvn))
    }
  }

  private def getInfo = "Database: '" + dataStore.getIdentifier + "'"

}
