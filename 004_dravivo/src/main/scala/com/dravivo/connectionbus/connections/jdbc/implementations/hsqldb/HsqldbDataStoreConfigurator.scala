/*
 * Sets up HSQLDB access for the JDBC data store: it builds an HSQLDB data source from the
 * configured JDBC URL or from a file path under the built-in database path, and supplies the
 * HSQLDB mapper, renderers, streaming connection and retrieve executors. createDatabase opens the
 * file database with auto-create on and sets a write delay. shutdown sends SHUTDOWN unless the URL
 * marks an in-memory or server database, then calls the parent shutdown. The flag shouldShutdown
 * starts true and changes only when createDefaultDataSource runs with a configured URL, so a data
 * source must be built before shutdown for that URL to count.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.connections.jdbc.JdbcDataSourceConnectionFactory.Authenticator
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.ConcurrencyControlModelChecker.{enablerCommand, isMvccOn}
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbDataStoreConfigurator.schemes
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataStore, JdbcDataStoreConfigurator, RetrieveQueryExecutor}
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.datastorage.ExecutionContext

import java.io.File
import java.sql.{Connection, SQLException}
import java.util.{ArrayList => JavaList, List => JavaLits}
import java.util.Locale.ROOT
import javax.sql.DataSource
import org.hsqldb.jdbc.JDBCDataSource

import scala.util.Using

object HsqldbDataStoreConfigurator {
  private val schemes: Set[String] = Set("hsql", "hsqls", "http", "https")
}

class HsqldbDataStoreConfigurator(configuration: DatabaseConfiguration,
                                  authenticator: Authenticator,
                                  logManager: ILogManager, logger: ILogNode)
  extends JdbcDataStoreConfigurator(configuration, authenticator, logger) {

  private val mapper = new HsqldbMapper()
  private val dmlRenderer = new HsqldbRenderer(mapper)
  /**
   * Cleared by createDefaultDataSource when shouldStayAlive accepts the configured URL; shutdown
   * reads it before building its own connection.
   */
  private var shouldShutdown = true

  override protected def validate(configuration: DatabaseConfiguration): DatabaseConfiguration = {
    configuration
  }

  override def getMapper: Mapper = mapper

  override def getDmlRenderer: IOqlRenderer = dmlRenderer

  override def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer = {
    new HsqldbDdlRenderer(dataStore)
  }

  /**
   * With autoCreate false, a file URL gets ;ifexists=true so a missing database fails to open
   * instead of being created; a configured jdbcUrl is used unchanged either way.
   */
  private def createDefaultDataSource(autoCreate: Boolean): DataSource = {
    val hsqldbDataSource = new JDBCDataSource()

    configuration.jdbcUrl match {
      case None =>
        val databaseName = configuration.databaseName.getOrElse(
          throw new ConnectionBusRuntimeException("Database name is not set."))
        // Example: databaseName db under builtInDatabasePath P gives
        // jdbc:hsqldb:file:P/hsqldb/db/db, with ;ifexists=true added when autoCreate is false.
        val databasePath = new File(configuration.builtInDatabasePath, s"hsqldb/$databaseName/$databaseName")

        val ifExists = if (autoCreate)  "" else ";ifexists=true"
        hsqldbDataSource.setUrl(s"jdbc:hsqldb:file:$databasePath$ifExists")
      case Some(url) =>
        hsqldbDataSource.setUrl(url)
        // Lowercasing makes the :mem:, :file: and scheme checks in shouldStayAlive
        // case-insensitive.
        shouldShutdown = !shouldStayAlive(url.trim().toLowerCase(ROOT))
    }

    hsqldbDataSource.setUser("SA")
    hsqldbDataSource.setPassword("")
    hsqldbDataSource
  }

  private def shouldStayAlive(jdbcUrl: String):Boolean = {
    if (jdbcUrl.contains(":mem:")) {
      true
    }
    else if (jdbcUrl.contains(":file:")) {
      false
    }
    else {
      val scheme = jdbcUrl.substring(12, jdbcUrl.indexOf("://"))
      schemes contains scheme
    }
  }

  override protected def createDataSource(): DataSource = {
    // Opens only existing databases, and the result is wrapped in NonLoggingDataSource with the
    // log manager.
    val dataSource = createDefaultDataSource(autoCreate = false)
    new NonLoggingDataSource(dataSource, logManager)
  }

  override protected def createAdminDataSource(): Option[DataSource] = None

  override def createStreamingConnection(connection: Connection): Connection = new HsqldbStreamingConnection(connection)

  override def createDatabase(): Unit = {
    try {
      // Auto-create is on here so a missing file database is created; Using closes the statement
      // and connection even when execute fails.
      Using.resource(createDefaultDataSource(autoCreate = true).getConnection)(connection =>
        Using.resource(connection.createStatement())(statement =>
          statement.execute("SET FILES WRITE DELAY 1;")))
    }
    catch {
      case exception: SQLException => throw new ConnectionBusRuntimeException("Error creating database", exception)
    }
  }

  override def shutdown(): Unit = {
    // If a SHUTDOWN error occurs, it is only logged, so super.shutdown still runs.
    if (shouldShutdown) {
      try {
        Using.resource(createDefaultDataSource(autoCreate = true).getConnection)(connection =>
          Using.resource(connection.createStatement())(statement =>
            statement.execute("SHUTDOWN")))
      }
      catch {
        case exception: SQLException => getLogger.error("Error on shutdown HSQLDB database.", exception)
      }
    }
    super.shutdown()
  }

  /**
   * The list holds enablerCommand only when isMvccOn reports false on the main data source;
   * otherwise it is empty. A SQLException is rethrown as ConnectionBusRuntimeException.
   */
  override def getInitialDatabaseCommands(dataStorageConfiguration: DataStorageConfiguration): JavaLits[SQLCommand] = {
    val commands = new JavaList[SQLCommand]()
    try {
      Using.resource(getDataSource.getConnection)(connection =>
        if (isMvccOn(connection) == false) commands.add(enablerCommand)
      )
      commands
    }
    catch {
      case exception: SQLException => throw new ConnectionBusRuntimeException(exception)
    }
  }

  override  def getSchemaPattern: String = null

  // Unlimited strings are VARCHAR_IGNORECASE columns, which take unique constraints.
  override def allowUniqueUnlimitedStrings(withConnection: (Connection => Boolean) => Boolean): Boolean = true

  /**
   * The lock-for-update executor shares this configurator's dmlRenderer and is handed to the
   * retrieve executor.
   */
  override def createRetrieveQueryExecutor(loggerRetrieve: ILogNode, jdbcDataStore: JdbcDataStore, executionContext: ExecutionContext): RetrieveQueryExecutor = {
    val lockForUpdateExecutor = new HsqldbLockForUpdateExecutor(dmlRenderer, loggerRetrieve, jdbcDataStore, executionContext)
    new HsqldbRetrieveQueryExecutor(lockForUpdateExecutor, loggerRetrieve, jdbcDataStore, executionContext)
  }
}
