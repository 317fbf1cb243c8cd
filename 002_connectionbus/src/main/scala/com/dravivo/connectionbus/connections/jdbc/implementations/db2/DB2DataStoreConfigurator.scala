/*
 * Configures DB2 access for the JDBC connection layer: it supplies the DB2 mapper, DML and DDL
 * renderers, and builds DB2 data sources from the connection settings. Both the normal and the
 * admin data source come from one private builder, so they share every setting. The configurator
 * also declares the time zone tables as system tables, along with the version column that records
 * which time zone data they hold. After initialization, it opens one connection and refreshes
 * those tables through a time zone manager.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import java.util
import java.util.function.Function

import com.ibm.db2.jcc.DB2SimpleDataSource
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.connections.jdbc._
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.timezones.{TableDefinitions, TimeZoneDefinitionsGenerator, TimeZoneManager}
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.logging.ILogNode
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import javax.sql.DataSource

import scala.util.Using

class DB2DataStoreConfigurator(config: DatabaseConfiguration, authenticator: JdbcDataSourceConnectionFactory.Authenticator, logNode: ILogNode)
  extends JdbcDataStoreConfigurator(config, authenticator, logNode) {

  // Driver type passed to the DB2 simple data source
  private val JDBC_VERSION = 4

  /**
   * getMapper must stay above getDmlRenderer: vals initialize in order, and the DML renderer reads
   * the mapper when it is built.
   */
  override val getMapper: Mapper = new DB2Mapper(this)
  override val getDmlRenderer: IOqlRenderer = new DB2Renderer(getMapper)

  override def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer = new DB2DdlRenderer(dataStore)
  def createDataSource(): DataSource = createDefaultDataSource
  /**
   * The admin data source is built exactly like the normal one, so admin work uses the same
   * database and credentials.
   */
  def createAdminDataSource(): Option[DataSource] = Some(createDefaultDataSource)
  def createDatabase(): Unit =
    throw new UnsupportedOperationException("A new database cannot be generated automatically for DB2.")
  def getSchemaPattern(): String = null

  private def createDefaultDataSource = {
    def defaultDbName = throw new ConnectionBusRuntimeException("Database name is not set.")
    // defaultDbName is a def, so it is only evaluated, and throws, when the name is missing or
    // empty; a name like "SAMPLE" passes through unchanged.
    val databaseName = configuration.databaseName.filter(!_.isEmpty).getOrElse(defaultDbName)

    val dataSource = new DB2SimpleDataSource()

    dataSource.setDriverType(JDBC_VERSION)
    dataSource.setDatabaseName(databaseName)
    configuration.hostName.foreach(dataSource.setServerName)
    // Reads the Right side of portNumber; the port is only set when the Option inside holds a
    // value.
    configuration.portNumber.right.get.foreach(dataSource.setPortNumber)
    configuration.userName.foreach(dataSource.setUser)
    configuration.password.foreach(dataSource.setPassword)
    // SSL is only switched on for Some(true); None and Some(false) leave the driver's own setting.
    if (config.useSsl.getOrElse(false)) dataSource.setSslConnection(true)

    dataSource
  }

  /**
   * DB2 needs no setup commands, so this returns a new empty list.
   */
  override def getInitialDatabaseCommands(configuration: DataStorageConfiguration) : java.util.List[SQLCommand] = new util.ArrayList()

  /**
   * The time zone tables read by the local-time function that DB2DdlRenderer creates; the version
   * table keeps the version of the time zone data they hold.
   */
  override def getSystemTables: util.List[Table] =
    util.Arrays.asList[Table](TableDefinitions.TimeZonesTable, TableDefinitions.TransitionsTable)

  override def getSystemVersionTableColumns: util.List[Function[Table, Column]] =
    // One function that, given a table, builds the column holding the time zone data version.
    util.Collections.singletonList[Function[Table, Column]](t => TableDefinitions.TzDatabaseVersionColumn(t))

  /**
   * Refills the time zone tables when the Java time zone data differs from the stored version.
   */
  override def postInitialize(): Unit =
    // Using.resource closes the connection after the updates, even if they throw.
    Using.resource(getDataSource.getConnection) { connection =>
      (new TimeZoneManager(this) with TimeZoneDefinitionsGenerator).executeTimeZoneUpdates(connection)
    }
}
