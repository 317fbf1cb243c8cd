package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import java.util

import com.ibm.db2.jcc.DB2SimpleDataSource
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc._
import com.dravivo.connectionbus.connections.jdbc.rendering.IOQLRenderer
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.core.conf.Configuration
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand
import javax.sql.DataSource

class DB2DataStoreConfigurator(config: DatabaseConfiguration, logNode: ILogNode)
  extends JDBCDataStoreConfigurator(config, logNode) {

  // Driver type passed to the DB2 simple data source
  private val JDBC_VERSION = 4

  /**
   * Declared before getDmlRenderer because vals initialise in order; swapping them would hand the
   * renderer a null mapper.
   */
  override val getMapper: Mapper = new DB2Mapper()
  override val getDmlRenderer: IOQLRenderer = new DB2Renderer(getMapper)

  override def getDdlRenderer(dataStore: JDBCDataStore): DdlRenderer = new DB2DdlRenderer(dataStore)
  def createDataSource(): DataSource = createDefaultDataSource
  /**
   * The admin data source is identical to the regular one, with the same database and credentials.
   */
  def createAdminDataSource(): DataSource = createDefaultDataSource
  def createDatabase(): Unit = ???
  def getSchemaPattern(): String = null

  private def createDefaultDataSource = {
    // Only evaluated by getOrElse when the name is absent or empty, so an empty string fails the
    // same way as a missing one, before any data source is built.
    def defaultDbName = throw new ConnectionBusRuntimeException("Database name is not set.")
    val databaseName = configuration.databaseName.filter(!_.isEmpty).getOrElse(defaultDbName)

    val dataSource = new DB2SimpleDataSource()

    dataSource.setDriverType(JDBC_VERSION)
    dataSource.setDatabaseName(databaseName)
    // Absent optional settings leave the property unset on the data source.
    configuration.hostName.foreach(dataSource.setServerName)
    configuration.portNumber.right.get.foreach(dataSource.setPortNumber)
    configuration.userName.foreach(dataSource.setUser)
    configuration.password.foreach(dataSource.setPassword)
    // SSL is only ever switched on here; with useSsl false the data source setting is left
    // untouched.
    if (config.useSsl) dataSource.setSslConnection(true)

    dataSource
  }

  override def getInitialDatabaseCommands(configuration: Configuration) : java.util.List[SQLCommand] = new util.ArrayList()
}
