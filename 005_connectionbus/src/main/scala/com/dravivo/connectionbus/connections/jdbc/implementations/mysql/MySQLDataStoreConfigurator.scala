/*
 * Builds MariaDB-driver data sources for a MySQL store from the JDBC configuration and probes the
 * server for time zone support during initial setup. The regular and admin sources come from one
 * shared builder, and only the regular one is bound to the configured database.
 * getInitialDatabaseCommands stores the probe result on MySQLRenderer and contributes no commands.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import java.sql.SQLException
import java.util

import com.dravivo.connectionbus.connections.jdbc.JDBCDataStoreConfigurator
import com.dravivo.connectionbus.util.Using
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.core.conf.Configuration
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand
import javax.sql.DataSource
import org.apache.commons.lang3.StringUtils
import org.mariadb.jdbc.MySQLDataSource

class MySQLDataStoreConfigurator(config: JDBCDataStoreConfiguration, logNode: ILogNode) extends JDBCDataStoreConfigurator(config: JDBCDataStoreConfiguration, logNode: ILogNode){
  private def createDefaultDataSource = {
    val dataSource = new MySQLDataSource()

    val jdbcUrl = configuration.getJdbcUrl
    // An explicit JDBC URL takes precedence over host and port; without one, a database name must
    // be configured, and a port of zero or less leaves the driver's default port.
    if (StringUtils.isBlank(jdbcUrl)) {
      if (StringUtils.isBlank(configuration.getDatabaseName)) {
        throw new ConnectionBusRuntimeException("Database name is not set.")
      }

      dataSource.setServerName(configuration.getHostName)
      val port = configuration.getPortNumber
      if (port > 0) dataSource.setPort(port)
    } else {
      dataSource.setUrl(jdbcUrl)
    }

    dataSource.setUserName(configuration.getUserName)
    dataSource.setPassword(configuration.getPassword)
    dataSource.setProperties("allowMultiQueries=true&serverTimezone=UTC&useLegacyDatetimeCode=false&sessionVariables=sql_mode='PIPES_AS_CONCAT'")

    if (config.useSsl) {
      // This call replaces the property string set above rather than adding to it, so both strings
      // must carry the same options apart from useSSL.
      dataSource.setProperties("useSSL=true&allowMultiQueries=true&serverTimezone=UTC&useLegacyDatetimeCode=false&sessionVariables=sql_mode='PIPES_AS_CONCAT'")
    }

    dataSource
  }

  override def createDataSource(): DataSource = {
    val dataSource = createDefaultDataSource
    dataSource.setDatabaseName(configuration.getDatabaseName)
    dataSource
  }

  /**
   * Not bound to a database, so it connects at server level.
   */
  override def createAdminDataSource(): DataSource = {
    createDefaultDataSource
  }

  override def createDatabase(): Unit = ???

  override def getSchemaPattern(): String = null

  override def getInitialDatabaseCommands(configuration: Configuration): util.ArrayList[SQLCommand] = {
    val hasTimeZoneInfo =
      try
        Using.using(getDataSource.getConnection)(checkHasTimeZoneInfo)

      catch {
        case e: SQLException => throw new ConnectionBusRuntimeException(e);
    }

    MySQLRenderer.setHasTimeZoneInfo(hasTimeZoneInfo)
    new util.ArrayList[SQLCommand]
  }

  private def checkHasTimeZoneInfo(connection: java.sql.Connection): Boolean = {
    val statement = connection.createStatement
    // CONVERT_TZ returns NULL when the server has no time zone tables loaded, so the single row
    // holds false in that case and true otherwise.
    Using.using(statement.executeQuery("SELECT CASE WHEN CONVERT_TZ(now(), 'UTC', 'UTC') IS NOT NULL THEN true ELSE false END")) {
      resultSet =>
        resultSet.first
        resultSet.getBoolean(1)
    }
  }
}
