/*
 * Wires PostgreSQL into the JDBC data store: the companion object switches SSL on for a driver
 * data source, and the configurator class supplies the mapper, the DML and DDL renderers,
 * streaming connections and retrieve executors. createDataSource and createAdminDataSource both
 * start from the same driver data source, built from either a JDBC URL or a host and port plus
 * credentials. They differ only in the database they then select. createDatabase uses the admin
 * data source to list the existing databases, and it refuses to create one that already exists.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStore, JdbcDataStoreConfigurator, RetrieveQueryExecutor}
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.logging.ILogNode
import org.postgresql.ds.PGSimpleDataSource

import java.sql.Connection
import javax.sql.DataSource
import scala.util.Using

object PostgreSqlDataStoreConfigurator {

  /** Method to enable SSL.
    *
    * @param dataSource datasource that will have SSL enabled
    */
  def useSsl(dataSource: PGSimpleDataSource): Unit = {
    // The driver's default SSL factory validates the server certificate
    dataSource.setSsl(true)
  }
}

class PostgreSqlDataStoreConfigurator(
  configuration: DatabaseConfiguration,
  authenticator: JdbcDataSourceConnectionFactory.Authenticator,
  logger: ILogNode,
  queryPlanLogger: ILogNode)
  extends JdbcDataStoreConfigurator(configuration, authenticator, logger) {

  /**
   * The DML renderer is built on this same mapper, so type mapping and rendering stay consistent.
   */
  private val mapper: PostgreSqlMapper = new PostgreSqlMapper
  private val dmlRenderer = new PostgreSqlRenderer(mapper)

  override def getMapper: Mapper = mapper

  override def getDmlRenderer: IOqlRenderer = dmlRenderer

  /**
   * A new DDL renderer is built for each data store passed in, unlike the single shared DML
   * renderer.
   */
  override def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer = new PostgreSqlDdlRenderer(dataStore)

  private def createDefaultDataSource(): PGSimpleDataSource = {
    // Checked up front, so both the regular and the admin data source fail fast when no database
    // name is configured, even though only the regular one later uses that name.
    if (configuration.databaseName.isEmpty) {
      throw new ConnectionBusRuntimeException("Database name is not set.")
    }

    val pgSimpleDataSource = new PGSimpleDataSource()

    // A configured JDBC URL takes precedence, and host and port are applied only when no URL is
    // given.
    configuration.jdbcUrl match {
      case Some(url) =>
        pgSimpleDataSource.setURL(url)

      case None =>
        configuration.hostName.foreach(host =>
          pgSimpleDataSource.setServerNames(Array[String](host)))
        // portNumber is unwrapped twice, so the port is set only when a value is present at both
        // levels.
        configuration.portNumber.toOption.flatten.foreach(port =>
          pgSimpleDataSource.setPortNumbers(Array[Int](port)))
    }

    configuration.userName.foreach(pgSimpleDataSource.setUser)
    configuration.password.foreach(pgSimpleDataSource.setPassword)

    if (configuration.useSsl.getOrElse(false)) {
      PostgreSqlDataStoreConfigurator.useSsl(pgSimpleDataSource)
    }

    // The driver switches a prepared statement to a server-side prepared statement from its second
    // execution onward.
    pgSimpleDataSource.setPrepareThreshold(2)

    pgSimpleDataSource
  }

  override protected def createDataSource(): DataSource = {
    val dataSource = createDefaultDataSource()

    // It's important to set database name after URL
    configuration.databaseName.foreach(dataSource.setDatabaseName)

    dataSource
  }

  override protected def createAdminDataSource(): Option[DataSource] = {
    // Connects to the postgres database instead of the configured one, because createDatabase runs
    // through it while the target database may not exist yet.
    val dataSource = createDefaultDataSource()

    // Set superusers default database
    dataSource.setDatabaseName("postgres")

    Some(dataSource)
  }

  override def createStreamingConnection(connection: Connection): Connection = {
    new PostgreSqlStreamingConnection(connection)
  }

  override def createDatabase(): Unit = {
    // Option.get throws NoSuchElementException when no database name is configured.
    val databaseName = getConfiguration.databaseName.get
    val getDatabasesCommand = "SELECT datname FROM pg_database ORDER BY datname"

    Using.resource(getAdminDataSource.getConnection) { superConnection =>
      Using.resource(superConnection.createStatement()) { statement =>
        Using.resource(statement.executeQuery(getDatabasesCommand)) { databaseNames =>
          // Compares the name exactly, including case, against every existing database, and a
          // match aborts before any CREATE is issued.
          while (databaseNames.next()) {
            if (databaseName == databaseNames.getString(1)) {
              throw new ConnectionBusException(
                "Error occurred. Database '" + databaseName + "' must be created, but it exists already.")
            }
          }
        }
      }

      Using.resource(superConnection.createStatement()) { superStatement =>
        // Embedded double quotes are doubled inside the quoted identifier, so a name my"db is sent
        // as "my""db", and the quoting keeps the name's case.
        superStatement.execute("CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + "\" ENCODING 'UTF8'")
      }
    }
  }

  override def getSchemaPattern: String = null

  // Unlimited strings are text columns, which take unique constraints.
  override def allowUniqueUnlimitedStrings(withConnection: (Connection => Boolean) => Boolean): Boolean = true

  override def createRetrieveQueryExecutor(
    loggerRetrieve: ILogNode,
    jdbcDataStore: JdbcDataStore,
    executionContext: ExecutionContext
  ): RetrieveQueryExecutor = {
    // Hands the query-plan logger from the constructor to the executor alongside the retrieve
    // logger.
    new PostgreSqlRetrieveQueryExecutor(loggerRetrieve, queryPlanLogger, jdbcDataStore, executionContext)
  }
}
