/*
 * Exposes, as an OSGi component, the database connection layer and a system-property store backed
 * by the main database. A configuration's DBMS type picks one of seven configurator factories. The
 * lazy connection manager is built from that lookup, and the property store takes its connections,
 * mapper and DML renderer from the manager, so the first get or set builds both. Pool metrics are
 * bound when a meter registry is injected and released by shutdown.
 */
package com.dravivo.connectionbus

import java.sql.SQLException

import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.connectionbus.configuration.{DataStorageConfiguration, MainDatabaseConfiguration}
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.DB2DataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.mysql.MySqlDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.oracle.OracleDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.PostgreSqlDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.saphana.SapHanaDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver.SqlServerDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc._
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.logging.{ILogManager, ILogNode}
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.binder.commonspool2.CommonsObjectPool2Metrics
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.util.Try

/**
 * Registered under both types, so users of either service get this same instance.
 */
@Component(service = Array(classOf[ConnectionMinibus], classOf[SystemPropertyManager]))
class ConnectionMinibus @Activate() (@Reference dbConfig: MainDatabaseConfiguration,
                                     @Reference dataStorageConfig: DataStorageConfiguration,
                                     @Reference logManager: ILogManager,
                                     @Reference meterRegistry: MeterRegistry)
  extends SystemPropertyManager {

  private val logger: ILogNode = logManager.getLogNode("ConnectionBus")
  private val queryPlanLogger: ILogNode = logManager.getLogNode("DataStorage_QueryPlan")

  /**
   * Option guards a null registry; with none, nothing is bound and shutdown closes nothing.
   */
  private val commonsObjectPool2Metrics: Option[CommonsObjectPool2Metrics] = Option(meterRegistry).map { registry =>
    val metrics: CommonsObjectPool2Metrics = new CommonsObjectPool2Metrics()
    metrics.bindTo(registry)
    metrics
  }

  /**
   * HSQLDB also receives the log manager and PostgreSQL the query-plan log node; a DBMS type
   * absent from this map is rejected below.
   */
  private val loaders: Map[DbmsType, (DatabaseConfiguration, JdbcDataSourceConnectionFactory.Authenticator) => JdbcDataStoreConfigurator] = Map[DbmsType, (DatabaseConfiguration, JdbcDataSourceConnectionFactory.Authenticator) => JdbcDataStoreConfigurator](
    DbmsType.DB2 -> ((c: DatabaseConfiguration, a: JdbcDataSourceConnectionFactory.Authenticator) => new DB2DataStoreConfigurator(c, a, logger)),
    DbmsType.HSQLDB -> ((c: DatabaseConfiguration, a:JdbcDataSourceConnectionFactory.Authenticator) => new HsqldbDataStoreConfigurator(c, a, logManager, logger)),
    DbmsType.MYSQL -> ((c: DatabaseConfiguration, a: JdbcDataSourceConnectionFactory.Authenticator) => new MySqlDataStoreConfigurator(c, a, logger)),
    DbmsType.ORACLE -> ((c: DatabaseConfiguration, a: JdbcDataSourceConnectionFactory.Authenticator) => new OracleDataStoreConfigurator(c, a, logger)),
    DbmsType.POSTGRESQL -> ((c: DatabaseConfiguration, a:JdbcDataSourceConnectionFactory.Authenticator) => new PostgreSqlDataStoreConfigurator(c, a, logger, queryPlanLogger)),
    DbmsType.SAPHANA -> ((c: DatabaseConfiguration, a:JdbcDataSourceConnectionFactory.Authenticator) => new SapHanaDataStoreConfigurator(c, a, logger)),
    DbmsType.SQLSERVER -> ((c: DatabaseConfiguration, a:JdbcDataSourceConnectionFactory.Authenticator) => new SqlServerDataStoreConfigurator(c, a, logger))
  )

  def loadJdbcDataStoreConfigurator(configuration: DatabaseConfiguration) : JdbcDataStoreConfigurator = {

    // A missing type and a type without a loader fail with the same message.
    val dbmsType = configuration.dbmsType.getOrElse(throw new ConnectionBusRuntimeException("No database type defined."))
    val loader = loaders.getOrElse(dbmsType, throw new ConnectionBusRuntimeException("No database type defined."))

    // Any message from validate aborts with that text before a configurator is constructed.
    configuration.validate.foreach(errorMessage => throw new ConnectionBusRuntimeException(errorMessage))
    val authenticator = new JdbcDataSourceConnectionFactory.ConfigurationAuthenticator(configuration)
    val configurator = loader(configuration, authenticator)
    // Applied here so configurators of every DBMS follow the same pretty-print flag.
    configurator.getDmlRenderer.setPrettify(dataStorageConfig.prettyPrintSql)
    configurator
  }

  /**
   * Lazy, so activation opens nothing; built on first use from the loader above, the main
   * configuration and the JDBC login timeout.
   */
  lazy val connectionManager: ConnectionManager = ConnectionManager(loadJdbcDataStoreConfigurator,
    dbConfig,
    dataStorageConfig.jdbcLoginTimeout,
    logger)

  /**
   * Turns SQLException into an unchecked exception, keeping message and cause, for the supplier
   * given to SystemProperties.
   */
  private def createConnection() = try {
    connectionManager.getConnection
  } catch {
    case e: SQLException =>
      throw new RuntimeException(e.getLocalizedMessage, e)
  }

  /**
   * Forcing this also forces connectionManager; the supplier asks the manager for a connection on
   * each call.
   */
  lazy private val systemProperties: SystemProperties = new SystemProperties(() => createConnection(),
    new MappingConstants(connectionManager.getConfigurator.getMapper),
    connectionManager.getConfigurator.getDmlRenderer)

  /**
   * Errors raised while lazily building systemProperties escape as exceptions; only those from
   * getProperty arrive inside the Try.
   */
  override def get(key: String): Try[Option[String]] = systemProperties.getProperty(key)

  override def set(key: String, value: Option[String]): Try[Unit] = systemProperties.setProperty(key, value)

  /**
   * Closes only the metrics binder; the connection manager is left as it is.
   */
  def shutdown(): Unit = {
    commonsObjectPool2Metrics.foreach(_.close())
  }
}
