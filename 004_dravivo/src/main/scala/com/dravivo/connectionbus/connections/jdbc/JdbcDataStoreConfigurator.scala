/*
 * Base for database-specific configurators: the settings are checked when the object is built, and
 * `initialize` then builds a raw DataSource from the subclass, sets its login timeout, fetches an
 * optional admin DataSource, and wraps the raw source in a commons-dbcp2 pool. The pool is kept in
 * `objectPool` and shared by `resetPool`, `invalidateConnection`, `shutdown` and
 * `getConnectionPoolNumAll`, which do nothing or report -1 before `initialize` runs. Subclasses
 * supply the mapper, the renderers, the data sources, the schema pattern and database creation.
 * The other hooks default to empty lists, false or no-ops.
 */
package com.dravivo.connectionbus.connections.jdbc

import JdbcDataStoreConfigurator.FETCH_SIZE
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Table, Column}
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer
import java.sql.Connection
import java.sql.SQLException
import java.util
import java.util.function.Function
import javax.sql.DataSource
import org.apache.commons.dbcp2.DelegatingConnection
import org.apache.commons.dbcp2.PoolableConnection
import org.apache.commons.dbcp2.PoolableConnectionFactory
import org.apache.commons.dbcp2.PoolingDataSource
import org.apache.commons.pool2.impl.GenericObjectPool
import com.dravivo.connectionbus.Version
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.connectionbus.mapping.Mapper
import org.apache.commons.pool2.ObjectPool
import com.dravivo.logging.ILogNode
import com.dravivo.datastorage.TransactionIsolationLevel

import scala.concurrent.duration.FiniteDuration
import scala.jdk.javaapi.DurationConverters.toJava

object JdbcDataStoreConfigurator {
  /**
   * Fetch size returned by `getFetchSize` unless a subclass overrides it.
   */
  private val FETCH_SIZE = 1000
}

abstract class JdbcDataStoreConfigurator(config: DatabaseConfiguration, authenticator: JdbcDataSourceConnectionFactory.Authenticator, logger: ILogNode) {
  /**
   * Runs during construction, so a missing value stops the configurator from being created; a
   * subclass override of `validate` runs before that subclass's own fields are set.
   */
  protected val configuration: DatabaseConfiguration = validate(config)

  /**
   * All four stay None until `initialize`; the public getters turn None into null through
   * `orNull`.
   */
  private var objectPool: Option[ObjectPool[PoolableConnection]] = None
  private var nonPoolableDataSource: Option[DataSource] = None
  private var dataSource: Option[DataSource] = None
  private var adminDataSource: Option[DataSource] = None

  /**
   * Needs a JDBC URL or a host, plus a user name and a password; the configuration is returned
   * unchanged.
   */
  protected def validate(configuration: DatabaseConfiguration): DatabaseConfiguration = {
    if (configuration.jdbcUrl.isEmpty && configuration.host.isEmpty) throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabaseHost have no value.")
    if (configuration.userName.isEmpty) throw new ConnectionBusRuntimeException("DatabaseUserName has no value.")
    if (configuration.password.isEmpty) throw new ConnectionBusRuntimeException("DatabasePassword has no value.")
    configuration
  }

  /**
   * The raw DataSource must exist before the timeout is set on it and before the pool wraps it, so
   * these steps keep this order.
   */
  def initialize(loginTimeout: FiniteDuration): Unit = {
    nonPoolableDataSource = Option[DataSource](createDataSource())
    setJdbcLoginTimeout(loginTimeout)
    adminDataSource = createAdminDataSource()
    dataSource = Option(setupAndGetConnectionPoolingDataSource())
  }

  private def setJdbcLoginTimeout(loginTimeout: FiniteDuration): Unit = {
    // Rounds up to whole seconds, since `setLoginTimeout` takes seconds: 1500 ms gives
    // (1500+999)/1000 = 2, 1000 ms gives 1, and 0 stays 0. A driver that rejects the call only
    // produces a warning.
    try nonPoolableDataSource.foreach(_.setLoginTimeout(((loginTimeout.toMillis + 999) / 1000).toInt))
    catch {
      case e: SQLException =>
        logger.warn("Failed to set login timeout on JDBC DataSource", e)
    }
  }

  def getMapper: Mapper

  def getDmlRenderer: IOqlRenderer

  def getDdlRenderer(dataStore: JdbcDataStore): DdlRenderer

  protected def createDataSource(): DataSource

  protected def createAdminDataSource(): Option[DataSource]

  /**
   * Clearing the pool drops its idle connections; failures are logged, not thrown.
   */
  def resetPool(): Unit = {
    try {
      objectPool.foreach(_.clear())
    } catch {
      case e: Exception =>
        logger.error("Error occurred on clearing the JDBC connection pool.", e)
    }
  }

  /**
   * When a subclass returns Some, the value becomes the pool factory's default isolation in
   * `setupAndGetConnectionPoolingDataSource`.
   */
  def getDefaultTransactionIsolation: Option[Int] = None

  def upgradeConnection(connection: Connection, level: TransactionIsolationLevel.TransactionIsolationLevel): Connection = {
    // Only the Streaming level wraps the connection; every other level returns it as given.
    if (level == TransactionIsolationLevel.Streaming) createStreamingConnection(connection)
    else connection
  }

  protected def createStreamingConnection(connection: Connection): Connection = new StreamingConnection(connection)

  def isBulkInsertEnabled = false

  /**
   * Whether a unique constraint may be put on a string column without a length limit. The argument
   * runs a check on a connection, for databases that must ask the server.
   */
  def allowUniqueUnlimitedStrings(withConnection: (Connection => Boolean) => Boolean): Boolean = false

  def configureBulkInsertConnection(connection: Connection, enableBulkInsert: Boolean): Unit = {
  }

  def createDatabase(): Unit

  def getSystemTables: util.List[Table] = util.Collections.emptyList()

  def getSystemVersionTableColumns: java.util.List[Function[Table, Column]] = util.Collections.emptyList()

  def getInitialDatabaseCommands(dataStorageConfig: DataStorageConfiguration): java.util.List[SQLCommand] = util.Collections.emptyList()

  def getPreanalysisMigrationCommands(dataStore: JdbcDataStore, preanalysisMigrationVersion: Version): java.util.List[SQLCommand] = util.Collections.emptyList()

  def getPresynchronizationCommands(dataStore: JdbcDataStore, version: Version, databaseModel: MappingModel): java.util.Collection[SQLCommand] = util.Collections.emptyList()

  /**
   * Peels the connection back to the PoolableConnection the pool tracks: first an optional
   * StreamingConnection layer, then the DelegatingConnection handed out by PoolingDataSource.
   * `invalidateObject` then removes that connection from the pool. Closed connections are skipped,
   * and cast or pool errors are only logged.
   */
  def invalidateConnection(connection: Connection): Unit = {
    objectPool.foreach(pool =>
      if (!connection.isClosed)
        try {
          val untypedWrappedConnection = connection match {
            case streamingConnection: StreamingConnection => streamingConnection.getDelegate
            case _ => connection
          }
          val wrappedConnection = untypedWrappedConnection.asInstanceOf[DelegatingConnection[_]]
          //noinspection TypeCheckCanBeMatch // cast needed for pool.invalidateObject(), isInstanceOf does not suffice
          val innerConnection = wrappedConnection.getDelegate.asInstanceOf[PoolableConnection]
          pool.invalidateObject(innerConnection)
        } catch {
          case e: Exception =>
            logger.error("Error occurred on invalidating an invalid JDBC connection.", e)
        }
    )
  }

  /**
   * Builds the chain raw DataSource → JdbcDataSourceConnectionFactory, which applies the
   * authenticator's credentials on each new connection → PoolableConnectionFactory →
   * GenericObjectPool → PoolingDataSource.
   */
  private def setupAndGetConnectionPoolingDataSource(): PoolingDataSource[PoolableConnection] = {
    // First, we'll need a ConnectionFactory
    val connectionFactory = new JdbcDataSourceConnectionFactory(nonPoolableDataSource.orNull, authenticator)
    // Next, we'll create the PoolableConnectionFactory, which
    // wraps the "real" Connections created by the ConnectionFactory with
    // the classes that implement the pooling functionality.
    val factory = new PoolableConnectionFactory(connectionFactory, null)
    // Leaves the factory's isolation setting untouched when the subclass gives no default.
    if (getDefaultTransactionIsolation.isDefined) factory.setDefaultTransactionIsolation(getDefaultTransactionIsolation.get)
    // Create the ObjectPool that serves as the actual pool of connections.
    // We'll use a GenericObjectPool instance, although
    // any ObjectPool implementation will suffice.
    val connectionPool = new GenericObjectPool(factory)
    // Stored at once so the pool-managing methods of this class can reach the pool.
    objectPool = Some(connectionPool)
    // Set the factory's pool property to the owning pool
    factory.setPool(connectionPool)
    // Borrowers wait, up to the configured maximum wait, when every connection is in use, rather
    // than failing at once.
    connectionPool.setBlockWhenExhausted(true)
    connectionPool.setMaxWait(toJava(configuration.connectionPoolingMaxWait))
    connectionPool.setMaxTotal(configuration.connectionPoolingMaxActive)
    connectionPool.setMaxIdle(configuration.connectionPoolingMaxIdle)
    connectionPool.setMinIdle(configuration.connectionPoolingMinIdle)
    connectionPool.setTimeBetweenEvictionRuns(toJava(configuration.connectionPoolingTimeBetweenEvictionRuns))
    connectionPool.setSoftMinEvictableIdle(toJava(configuration.connectionPoolingSoftMinEvictableIdleTime))
    connectionPool.setNumTestsPerEvictionRun(configuration.connectionPoolingNumTestsPerEvictionRun)
    logger.trace("ConnectionPooling successfully setup")
    // Finally, we create the PoolingDataSource itself...
    val poolingDataSource = new PoolingDataSource(connectionPool)
    // Needed so `getDelegate` in `invalidateConnection` can reach the pooled connection behind the
    // wrapper.
    poolingDataSource.setAccessToUnderlyingConnectionAllowed(true)
    poolingDataSource
  }

  /**
   * Null until `initialize` has run.
   */
  def getDataSource: DataSource = dataSource.orNull

  def getAdminDataSource: DataSource = adminDataSource.orNull

  def shutdown(): Unit = {
    // Closing an absent pool does nothing; an error while closing is logged.
    try objectPool.foreach(_.close())
    catch {
      case e: Exception =>
        logger.error("Error on releasing Connection Bus resources.", e)
    }
  }

  def getObjectPool: Option[ObjectPool[PoolableConnection]] = objectPool

  def getConfiguration: DatabaseConfiguration = configuration

  def getSchemaPattern: String

  /**
   * SQL fetch size for JDBC connections. Override only in rare cases, for example when not able to retrieve large
   * data sets without client runtime out of memory errors.
   *
   * @return JDBC fetch size
   */
  def getFetchSize: Int = FETCH_SIZE

  def getConnectionPoolNumAll: Int = {
    // -1 means no pool has been built yet; otherwise borrowed and idle connections are summed, for
    // example 3 active + 2 idle gives 5.
    objectPool.fold(-1)(pool => pool.getNumActive + pool.getNumIdle)
  }

  def getLogger: ILogNode = logger

  def postInitialize(): Unit = {
  }

  /**
   * Subclasses can override this to supply their own executor.
   */
  def createRetrieveQueryExecutor(loggerRetrieve: ILogNode, jdbcDataStore: JdbcDataStore, executionContext: ExecutionContext): RetrieveQueryExecutor =
    new RetrieveQueryExecutor(loggerRetrieve, jdbcDataStore, executionContext)
}
