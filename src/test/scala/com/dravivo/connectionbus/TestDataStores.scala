/*
 * Builds JDBC data stores for tests without starting a program. configuration fills a main
 * database configuration from a type and a URL. connectionManager passes that configuration to a
 * ConnectionMinibus to get the JDBC configurator, then builds a ConnectionManager from both.
 * dataStore hands such a manager to a JdbcDataStore whose core is a reflection proxy, and all the
 * pieces share one log manager.
 */
package com.dravivo.connectionbus

import java.util.concurrent.ScheduledThreadPoolExecutor

import com.dravivo.connectionbus.configuration.{DataStorageConfiguration, MainDatabaseConfiguration}
import com.dravivo.connectionbus.connections.jdbc.{ConnectionManager, JdbcDataStore}
import com.dravivo.core.internal.ICore
import com.dravivo.logging.{LogLevel, LogManager}

import scala.concurrent.duration._

/** Builds data stores the way the connection bus does (ConnectionMinibus -> ConnectionManager -> JdbcDataStore). */
object TestDataStores {
  /**
   * Shared by the minibus, the connection manager's log node and the proxy core's loggers.
   */
  val logManager = new LogManager(LogLevel.WARNING)

  /** A JDBC URL per database type; only HSQLDB (in memory) is ever connected to. */
  val urls: Map[String, String] = Map(
    "HSQLDB" -> "jdbc:hsqldb:mem:renderonly",
    "POSTGRESQL" -> "jdbc:postgresql://localhost:5432/app",
    "MYSQL" -> "jdbc:mariadb://localhost:3306/app",
    "SQLSERVER" -> "jdbc:sqlserver://localhost:1433;databaseName=app",
    "ORACLE" -> "jdbc:oracle:thin:@localhost:1521/app",
    "DB2" -> "jdbc:db2://localhost:50000/app",
    "SAPHANA" -> "jdbc:sap://localhost:30015")

  /** Only the log nodes are asked for while DDL is rendered; any other call fails. */
  private val core: ICore = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](classOf[ICore]),
    (proxy: AnyRef, method: java.lang.reflect.Method, args: Array[AnyRef]) => method.getName match {
      // getLogger answers with the log node named by its first argument.
      case "getLogger" => logManager.getLogNode(args(0).asInstanceOf[String])
      case "toString" => "test core"
      // Object's methods are answered here so the proxy can be printed, hashed and compared;
      // equality is identity.
      case "hashCode" => Int.box(System.identityHashCode(proxy))
      case "equals" => Boolean.box(proxy eq args(0))
      // Any other ICore call throws UnsupportedOperationException carrying the method name.
      case other => throw new UnsupportedOperationException(other)
    }).asInstanceOf[ICore]

  def configuration(dbms: String, url: String): MainDatabaseConfiguration = {
    val c = new MainDatabaseConfiguration
    // Only the type and the URL vary; every configuration gets the same user and database name.
    c.updateConfiguration(Map("DatabaseType" -> dbms, "DatabaseJdbcUrl" -> url, "DatabaseUserName" -> "app", "DatabasePassword" -> "secret", "DatabaseName" -> "app"))
    c
  }

  def connectionManager(dbms: String, url: String): ConnectionManager = {
    val c = configuration(dbms, url)
    // Only loadJdbcDataStoreConfigurator is used from the minibus.
    val minibus = new ConnectionMinibus(c, new DataStorageConfiguration, logManager, null)
    ConnectionManager(minibus.loadJdbcDataStoreConfigurator, c, 5.seconds, logManager.getLogNode("test"))
  }

  def dataStore(dbms: String, url: String): JdbcDataStore = dataStore(connectionManager(dbms, url))

  def dataStore(manager: ConnectionManager): JdbcDataStore =
    // Each call gets the proxy core, a new ConnectionBusCache and a new one-thread
    // ScheduledThreadPoolExecutor; the other arguments are null.
    new JdbcDataStore(core, null, new DataStorageConfiguration, manager, new ConnectionBusCache, null,
      new ScheduledThreadPoolExecutor(1), null, null)

  /**
   * A type missing from urls throws NoSuchElementException.
   */
  def dataStore(dbms: String): JdbcDataStore = dataStore(dbms, urls(dbms))
}
