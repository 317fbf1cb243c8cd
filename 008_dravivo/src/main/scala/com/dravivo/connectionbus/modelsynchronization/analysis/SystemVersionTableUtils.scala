/*
 * Reads the single bookkeeping row of the synchronization version system table over a JDBC
 * connection. getVersionsAndLastSyncDate is the entry point. It checks through database metadata
 * that the table exists, then reads version number, last sync date and pre-analysis model version
 * in one query, and may issue a second query for the Dravivo version. Both reads pass through
 * getVersionDetail, which demands exactly one row.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator
import java.sql.Timestamp
import java.sql.Connection
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.Version
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper
import scala.util.Using
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemTablesDefinitions._
import com.dravivo.connectionbus.modelsynchronization.analysis.mappingreaders.SystemTableFetcher
import com.dravivo.shared.util.TypedResultSet
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo
object SystemVersionTableUtils {

  /**
   * These aliases are plain String and Timestamp, so they only label tuple positions and the
   * compiler will not tell one version string from another.
   */
  type VersionNumber = String
  type LastSyncDate = Timestamp
  type PreAnalysisMVN = String
  type ModelVersionNumber = String
  type SprintrProjectName = String
  type DravivoVersionNumber = String
  private[modelsynchronization] def hasVersionTable(mc: MappingConstants,configurator: JdbcDataStoreConfigurator, connection: Connection): Boolean = {
    // The metadata query matches the table name against the schema pattern and accepts only the
    // type TABLE, so a view of that name is not found; next() is true when at least one row
    // matches, and Using closes the result set either way.
    val lookupVersionTable = Using.apply(connection.getMetaData.getTables(null, configurator.getSchemaPattern, mc.getVersion,  Array[String]("TABLE")))(_.next())
    // Only SQLException is wrapped in ConnectionBusRuntimeException; any other failure is rethrown
    // unchanged by get.
    lookupVersionTable.recover { case ex: java.sql.SQLException => {
       throw new ConnectionBusRuntimeException(ex)
    }}.get

  }

  private def getDravivoVersion(mc: MappingConstants,configurator: JdbcDataStoreConfigurator, connection: Connection): DravivoVersionNumber = {
    val tbl = new SystemVersionTableDefinition(configurator, mc)
    // Using.resource closes the statement even when the read throws, while the connection is left
    // open for the caller.
    val versionDetails = Using.resource(connection.createStatement()) { stmt => SystemTableFetcher.readData[DravivoVersionNumber](stmt,configurator.getDmlRenderer, tbl)(tbl.dravivoVersion)(TypedResultSet.TypedGet.StringGet) }
    getVersionDetail(versionDetails)
  }

  private def getSystemVersionTableContents(mc: MappingConstants,configurator: JdbcDataStoreConfigurator, connection: Connection): (VersionNumber, LastSyncDate, PreAnalysisMVN) = {
    val tbl = new SystemVersionTableDefinition(configurator, mc)
    // Same pattern with three columns read as string, timestamp and string, giving one tuple per
    // table row.
    val versionDetails = Using.resource(connection.createStatement()) { stmt => SystemTableFetcher.readData[VersionNumber, LastSyncDate, PreAnalysisMVN](stmt,configurator.getDmlRenderer, tbl)(tbl.versionNumber, tbl.lastSyncDate, tbl.preAnalysisMVN)(TypedResultSet.TypedGet.StringGet, TypedResultSet.TypedGet.DateTimeGet, TypedResultSet.TypedGet.StringGet) }
    getVersionDetail(versionDetails)
  }

  /**
   * Example: List(x) returns x, Nil throws the no-records error, and a two-element list throws the
   * more-than-one error.
   */
  private def getVersionDetail[A](versionDetails: List[A]): A = versionDetails match {
    case v :: Nil => v
    case Nil      =>
      throw new ConnectionBusRuntimeException("Could not retrieve version information from system tables. No records found in the version system table!")
    case _        =>
      throw new ConnectionBusRuntimeException("Could not retrieve version information from system tables. More than one records found in the version system table!")
  }

  /**
   * Returns None, without reading the table, only when the table is absent; a present table with
   * zero or several rows throws instead.
   */
  private[modelsynchronization] def getVersionsAndLastSyncDate(mc: MappingConstants,configurator: JdbcDataStoreConfigurator, connection: Connection): Option[DatabaseSyncVersionInfo] = if (hasVersionTable(mc:MappingConstants, configurator, connection)) {
    val (versionNumber, lastSyncDate, preAnalysisMvnString) = getSystemVersionTableContents(mc: MappingConstants,configurator, connection)
    val preAnalysisMvn = Version.parse(preAnalysisMvnString)
    // The Dravivo version column is read only when the pre-analysis version is above 4.0.0.
    // Otherwise "0" is parsed in its place, so that column is never queried for older tables.
    val dravivoVersion = if (preAnalysisMvn.compareTo(PreanalysisPhaseMigrationHelper.VERSION_4_0_0) > 0)  getDravivoVersion(mc,configurator, connection) else "0"
    Some(
      DatabaseSyncVersionInfo(
        Version.parse(versionNumber), preAnalysisMvn, Version.parse(dravivoVersion), lastSyncDate
      )
    )
  } else {
    None
  }

}
