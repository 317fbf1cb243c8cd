/*
 * Sets up Oracle data access for the connection bus. It supplies the Oracle mapper and renderers
 * and builds a thin-driver data source from the configuration. It wraps connections for streaming,
 * takes the schema pattern from the connected user's name, and adds a repair migration for stores
 * older than version 2. The DML renderer shares the one mapper instance, and there is no admin
 * data source.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.Version
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.JdbcDataSourceConnectionFactory.Authenticator
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.logging.ILogNode
import oracle.jdbc.pool.OracleDataSource
import java.sql.{Connection, SQLException}
import java.util.Properties
import javax.sql.DataSource
import scala.jdk.CollectionConverters._
import scala.util.Using

class OracleDataStoreConfigurator(configuration: DatabaseConfiguration, authenticator: Authenticator, logger: ILogNode)
    extends JdbcDataStoreConfigurator(configuration, authenticator, logger) {

  private val mapper = new OracleMapper
  private val dmlRenderer = new OracleRenderer(mapper)
  /**
   * Cache for getSchemaPattern; it stays empty until the first call fills it from a live
   * connection.
   */
  private var schemaPattern: Option[String] = Option.empty

  override def getMapper: Mapper = mapper

  override def getDmlRenderer: IOqlRenderer = dmlRenderer

  override def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer = new OracleDdlRenderer(dataStore)

  override protected def createDataSource(): DataSource = {
    val oracleDataSource =
      try
        new OracleDataSource
      catch {
        // Driver construction failure is rethrown unchecked, so callers of createDataSource need
        // not handle SQLException.
        case e: SQLException => throw new ConnectionBusRuntimeException(e)
      }
    oracleDataSource.setDriverType("thin")

    val jdbcUrl = configuration.jdbcUrl
    // A configured JDBC URL takes precedence, and host, port, database and service name are then
    // ignored. Without a URL, each setting that is present is applied and absent ones are left
    // unset.
    jdbcUrl match {
      case None =>
        configuration.hostName.foreach(oracleDataSource.setServerName)
        configuration.portNumber.toOption.flatten.foreach(oracleDataSource.setPortNumber)
        configuration.databaseName.foreach(oracleDataSource.setDatabaseName)
        configuration.oracleServiceName.foreach(oracleDataSource.setServiceName)
      case Some(jdbcUrl) => oracleDataSource.setURL(jdbcUrl)
    }
    // User and password are applied in both branches above.
    configuration.userName.foreach(oracleDataSource.setUser)
    configuration.password.foreach(oracleDataSource.setPassword)
    val properties  = new Properties()
    properties.setProperty("SetFloatAndDoubleUseBinary", "true")
    try {
      oracleDataSource.setConnectionProperties(properties)
      oracleDataSource
    } catch {
      case sqle: SQLException =>
        throw new ConnectionBusRuntimeException("Unable to set property 'SetFloatAndDoubleUseBinary'", sqle)
    }
  }

  override protected def createAdminDataSource(): Option[DataSource] = None

  override def createStreamingConnection(connection: Connection): Connection = {
    new OracleStreamingConnection(connection)
  }

  override def createDatabase(): Unit =
    throw new UnsupportedOperationException("A new database cannot be generated automatically for Oracle.")

  override def getSchemaPattern: String = {
    this.schemaPattern match {
      case None =>
        // Opens a connection only to read the metadata user name, which becomes the schema
        // pattern, and Using closes it afterwards. Later calls return the cached value without
        // connecting.
        Using.resource(getDataSource.getConnection) { connection =>
          try {
            val schemaPattern = connection.getMetaData.getUserName
            this.schemaPattern = Option.apply(schemaPattern)
            schemaPattern
          } catch {
            case sqle: SQLException =>
              throw new ConnectionBusRuntimeException("Cannot create a database connection", sqle)
          }
        }
      case Some(schemaPattern) => schemaPattern
    }
  }

  override def getPreanalysisMigrationCommands(dataStore: JdbcDataStore, preanalysisMigrationVersion: Version): java.util.List[SQLCommand] = {
    // Stores migrated before version 2 get the association primary key index repair commands
    // instead of the inherited ones. For example, version 1 compares below 2 and takes this
    // branch, while 2 falls through to the superclass.
    if (preanalysisMigrationVersion.compareTo(Version.parse("2")) < 0) {
      val associationPrimaryKeyIndexRepair = new AssociationPrimaryKeyIndexRepair(dataStore)
      associationPrimaryKeyIndexRepair.commands.asJava
    } else {
      super.getPreanalysisMigrationCommands(dataStore, preanalysisMigrationVersion)
    }
  }
}
