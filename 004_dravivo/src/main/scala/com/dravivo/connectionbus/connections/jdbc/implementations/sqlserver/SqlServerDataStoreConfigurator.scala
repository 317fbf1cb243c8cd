/*
 * Configures SQL Server connectivity for a JDBC data store: it checks the database settings,
 * builds Microsoft driver data sources and supplies SQL Server mapping and rendering objects. Both
 * the normal and the admin data source start from createDefaultDataSource, which reads either a
 * JDBC URL or host, instance, port and SSL settings, then applies credentials; only the normal
 * source gets a database name. Setup-time methods create the database over the admin connection
 * and build the initial commands that align snapshot isolation settings. For versions below 4.1
 * they also add datetime conversion commands before model synchronization.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import com.microsoft.sqlserver.jdbc.{SQLServerConnection, SQLServerDataSource}
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, JdbcDataSourceConnectionFactory, JdbcDataStore, JdbcDataStoreConfigurator}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import com.dravivo.connectionbus.{ConnectionBusRuntimeException, Version}
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.SqlServerDataStoreConfigurator._
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.logging.ILogNode
import java.sql.{Connection, SQLException}
import java.util
import javax.sql.DataSource
import scala.util.Using
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.CompatibilityLevelChecker.isCompatibilityLevelSupported
import scala.jdk.CollectionConverters._

object SqlServerDataStoreConfigurator {

  /**
   * Turns encryption on and sets trustServerCertificate to false, so the driver checks the server
   * certificate instead of accepting any certificate.
   */
  def useSsl(dataSource: SQLServerDataSource): Unit = {
    dataSource.setEncrypt(true)
    dataSource.setTrustServerCertificate(false)
  }

  /**
   * Threshold for the datetime conversion: 4.0 compares below 4.1 and gets the commands, while 4.1
   * and later get none.
   */
  private val Version41 = Version.parse("4.1")
}

class SqlServerDataStoreConfigurator(configuration: DatabaseConfiguration, authenticator: JdbcDataSourceConnectionFactory.Authenticator, logger: ILogNode)
  extends JdbcDataStoreConfigurator(configuration, authenticator, logger) {

  /**
   * Created once per configurator and returned by the getters below; the renderer is given this
   * configurator.
   */
  private val mapper = new SqlServerMapper
  private val dmlRenderer = new SqlServerRenderer(this)

  /**
   * A JDBC URL alone passes all three checks. Without one, a host is required, and unless
   * integrated security is on, both a user name and a password are required. The configuration is
   * returned unchanged.
   */
  override protected def validate(configuration: DatabaseConfiguration): DatabaseConfiguration = {
    if (configuration.jdbcUrl.isEmpty && configuration.host.isEmpty) {
      throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabaseHost have no value.")
    }
    if (!configuration.useIntegratedSecurity && configuration.jdbcUrl.isEmpty && configuration.userName.isEmpty) {
      throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabaseUserName have no value.")
    }
    if (!configuration.useIntegratedSecurity && configuration.jdbcUrl.isEmpty && configuration.password.isEmpty) {
      throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabasePassword have no value.")
    }
    configuration
  }

  override def getMapper: Mapper = this.mapper

  override def getDmlRenderer: IOqlRenderer = this.dmlRenderer

  /**
   * Unlike the mapper and DML renderer, a new DDL renderer is built on each call and bound to the
   * given data store.
   */
  override def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer = new SqlServerDdlRenderer(dataStore)

  /**
   * Without a URL, the database name must be set even though it is applied only in
   * createDataSource. A host of "srv\INST" gives server "srv" and instance "INST", while "a\b\c"
   * splits into three parts and throws.
   */
  private def createDefaultDataSource() = {
    val sqlServerDataSource = new SQLServerDataSource
    this.configuration.jdbcUrl match {
      case None =>
        if (this.configuration.databaseName.isEmpty)
          throw new ConnectionBusRuntimeException("Database name is not set.")

        // Server name and instance name
        val hostName = this.configuration.hostName.get
        // There may be a backslash in the host name, separating its instance name
        val hostNameParts = hostName.split("""\\""")
        sqlServerDataSource.setServerName(hostNameParts(0))
        if (hostNameParts.length == 2)
          sqlServerDataSource.setInstanceName(hostNameParts(1))
        else if (hostNameParts.length > 2)
          throw new ConnectionBusRuntimeException(s"Invalid SQL Server host name '$hostName'.")
        // Port number
        this.configuration.portNumber.toOption.get.foreach(sqlServerDataSource.setPortNumber(_)) // Actually an Integer
        // SSL
        if (this.configuration.useSsl.getOrElse(false))
          // SSL is applied only on the host-based path; on the URL path, encryption comes from the
          // URL.
          useSsl(sqlServerDataSource)
      case Some(jdbcUrl) =>
        // Host, port and SSL settings are ignored here, but the authentication settings below
        // still apply to both branches.
        sqlServerDataSource.setURL(jdbcUrl)
    }
    // Authentication
    if (this.configuration.useIntegratedSecurity) {
      sqlServerDataSource.setIntegratedSecurity(true)
      // When not on Windows, use JavaKerberos
      if (!sys.props.get("os.name").exists(_.toLowerCase(util.Locale.ROOT).contains("win")))
        // A missing os.name property also counts as non-Windows, so Kerberos is chosen.
        sqlServerDataSource.setAuthenticationScheme("JavaKerberos")
    } else {
      // User and password are set only when present; absent values leave the driver defaults.
      this.configuration.userName foreach sqlServerDataSource.setUser
      this.configuration.password foreach sqlServerDataSource.setPassword
    }
    // Other properties
    sqlServerDataSource.setApplicationName("Dravivo")
    // Makes the driver report only the update count of the last statement sent to the server.
    sqlServerDataSource.setLastUpdateCount(true)
    sqlServerDataSource
  }

  override protected[sqlserver] def createDataSource(): DataSource = {
    val dataSource = createDefaultDataSource()
    // Only the normal data source names the database; the admin source from createAdminDataSource
    // connects without one, so it opens the login's default database, which is suited to
    // server-level work such as CREATE DATABASE.
    this.configuration.databaseName foreach dataSource.setDatabaseName
    dataSource
  }

  override protected def createAdminDataSource(): Option[DataSource] = Some(createDefaultDataSource())

  override def createStreamingConnection(connection: Connection): Connection = {
    new SqlServerStreamingConnection(connection)
  }

  override def isBulkInsertEnabled: Boolean = {
    !this.configuration.disableBulkInsert
  }

  override def configureBulkInsertConnection(connection: Connection, enableBulkInsert: Boolean): Unit = {
    try {
      // Fails unless the connection is, or wraps, a SQLServerConnection; the driver's SQLException
      // is rethrown as ConnectionBusRuntimeException.
      val sqlServerConnection = connection.unwrap(classOf[SQLServerConnection])
      sqlServerConnection.setUseBulkCopyForBatchInsert(enableBulkInsert)
    } catch {
      case e: SQLException =>
        throw new ConnectionBusRuntimeException("Failed to unwrap SQLServerConnection while preparing connection for bulk insert", e)
    }
  }

  override def createDatabase(): Unit = {
    // Throws if no database name is configured. Names are compared with an exact, case-sensitive
    // string match, so a name that differs only in case is not caught here. A name "a]b" is issued
    // as [a]]b].
    val databaseName = getConfiguration.databaseName.get
    val getDatabasesCommand = "SELECT [name] FROM sys.databases ORDER BY [name]"
    try Using.resource(getAdminDataSource.getConnection) {
        superConnection => Using.resource(superConnection.createStatement) {
            statement => Using.resource(statement.executeQuery(getDatabasesCommand)) {
              databaseNames =>
                while (databaseNames.next) {
                  val name = databaseNames.getString(1)
                  if (databaseName == name)
                    throw new ConnectionBusRuntimeException(s"Error occurred. Database '$databaseName' must be created, but it exists already.")
                }
                // Escape closing brackets inside the bracketed identifier
                statement.execute(s"CREATE DATABASE [${databaseName.replace("]", "]]")}]")
            }
          }
      }
    catch {
      case e: Exception =>
        // Every failure is wrapped again, including the "exists already" exception thrown above.
        throw new ConnectionBusRuntimeException(e)
    }
  }

  override def getInitialDatabaseCommands(dataStorageConfiguration: DataStorageConfiguration): util.List[SQLCommand] = {
    val commands = new util.ArrayList[SQLCommand]
    val mustReadCommittedSnapshotOn = dataStorageConfiguration.readCommittedSnapshot
    if (!mustReadCommittedSnapshotOn) {
      // Logged only when the setting is false.
      getLogger.debug("ReadCommittedSnapshot set in configuration: " + mustReadCommittedSnapshotOn)
    }
    try {
      Using.resource(getDataSource.getConnection) {
        connection =>
          // The compatibility check runs first, so an unsupported database throws before any
          // command is collected. That exception is not a SQLException, so it passes the catch
          // below unchanged.
          if (!isCompatibilityLevelSupported(connection))
            throw new ConnectionBusRuntimeException("The compatibility level for this database is lower than the minimum supported version.")
          if (ReadCommittedSnapshotIsolationChecker.isReadCommittedSnapshotOn(connection) != mustReadCommittedSnapshotOn)
            // A command is added only when the current state differs from the configuration. For
            // example, a configured true with snapshot off in the database adds a command to turn
            // it on. Snapshot isolation is enabled whenever it is off, whatever the configuration
            // says.
            commands.add(ReadCommittedSnapshotIsolationChecker.getSqlCommand(connection.getCatalog, mustReadCommittedSnapshotOn))
          if (!SnapshotIsolationLevelChecker.isSnapshotIsolationLevelOn(connection))
            commands.add(SnapshotIsolationLevelChecker.enablerCommand(connection.getCatalog))
      }
      commands
    } catch {
      case ex: SQLException =>
        throw new ConnectionBusRuntimeException(ex)
    }
  }

  override def getPresynchronizationCommands(dataStore: JdbcDataStore, version: Version, databaseModel: MappingModel): util.Collection[SQLCommand] = {
    // Commands from the base class come first, and the conversion commands are appended after them
    // in order.
    val commands = new util.ArrayList[SQLCommand](super.getPresynchronizationCommands(dataStore, version, databaseModel))
    commands.addAll(handleDateTimeToDateTime2Conversion(dataStore, version, databaseModel).asJava)
    commands
  }

  private def handleDateTimeToDateTime2Conversion(dataStore: JdbcDataStore, version: Version, databaseModel: MappingModel): Seq[SQLCommand] = {
    // Versions below 4.1 get the converter's commands; 4.1 and later return no commands.
    if (version.compareTo(Version41) < 0)
      new DateTimeToDateTime2Converter(dataStore, databaseModel).commands
    else
      Nil
  }

  override def getSchemaPattern: String = {
    // No schema pattern; null matches all schemas
    null
  }
}
