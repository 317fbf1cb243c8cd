/*
 * Defines the settings of one database connection, with every key built by putting the
 * constructor's prefix before a fixed name, so two subclasses can read two databases from the same
 * runtime settings. Each entry is declared once and also listed in configEntries. The overrides of
 * DatabaseConfiguration read the entries' current values on every call. Millisecond numbers become
 * FiniteDuration through millis, and the type name is resolved to a DbmsType.
 */
package com.dravivo.connectionbus.configuration

import java.io.File

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.{DatabaseConfiguration, DbmsType}

import scala.concurrent.duration._

/**
 * The settings of one database connection, read from the runtime configuration. The main database
 * uses the keys as written below ("DatabaseType", "DatabaseHost", ..., "ConnectionPoolingMaxActive");
 * another database puts its prefix before each of them ("SourceDatabaseType", ...,
 * "SourceConnectionPoolingMaxActive"). Durations are given in milliseconds.
 */
abstract class DatabaseConfigurationService(prefix: String) extends DatabaseConfiguration with ConfigurationService {

  /**
   * Entries declared without a default are read as Option by their accessors below, which hand
   * that Option to callers unchanged.
   */
  private val DatabaseType = ConfigEntry[String](s"${prefix}DatabaseType")
  private val DatabaseJdbcUrl = ConfigEntry[String](s"${prefix}DatabaseJdbcUrl")
  private val DatabaseHost = ConfigEntry[String](s"${prefix}DatabaseHost")
  private val DatabaseName = ConfigEntry[String](s"${prefix}DatabaseName")
  private val DatabaseUseSsl = ConfigEntry[Boolean](s"${prefix}DatabaseUseSsl")
  private val OracleServiceName = ConfigEntry[String](s"${prefix}OracleServiceName")
  private val DatabaseUserName = ConfigEntry[String](s"${prefix}DatabaseUserName")
  private val DatabasePassword = ConfigEntry[String](s"${prefix}DatabasePassword")
  private val DatabaseUseIntegratedSecurity = ConfigEntry[Boolean](s"${prefix}DatabaseUseIntegratedSecurity", Some(false))
  private val DatabaseDisableBulkInsert = ConfigEntry[Boolean](s"${prefix}DatabaseDisableBulkInsert", Some(false))
  /**
   * With the prefix "Source" this key becomes "SourceConnectionPoolingMaxWait"; the default 10000
   * is read as 10 seconds by connectionPoolingMaxWait.
   */
  private val MaxWait = ConfigEntry[Long](s"${prefix}ConnectionPoolingMaxWait", Some(10000L))
  private val MaxActive = ConfigEntry[Int](s"${prefix}ConnectionPoolingMaxActive", Some(50))
  private val MaxIdle = ConfigEntry[Int](s"${prefix}ConnectionPoolingMaxIdle", Some(50))
  private val MinIdle = ConfigEntry[Int](s"${prefix}ConnectionPoolingMinIdle", Some(0))
  private val TimeBetweenEvictionRuns = ConfigEntry[Long](s"${prefix}ConnectionPoolingTimeBetweenEvictionRunsMillis", Some(30000L))
  private val SoftMinEvictableIdleTime = ConfigEntry[Long](s"${prefix}ConnectionPoolingSoftMinEvictableIdleTimeMillis", Some(300000L))
  private val NumTestsPerEvictionRun = ConfigEntry[Int](s"${prefix}ConnectionPoolingNumTestsPerEvictionRun", Some(50))

  /**
   * Holds all seventeen entries declared above.
   */
  override def configEntries: List[ConfigEntry[_]] = List(DatabaseType, DatabaseJdbcUrl, DatabaseHost, DatabaseName,
    DatabaseUseSsl, OracleServiceName, DatabaseUserName, DatabasePassword, DatabaseUseIntegratedSecurity,
    DatabaseDisableBulkInsert, MaxWait, MaxActive, MaxIdle, MinIdle, TimeBetweenEvictionRuns, SoftMinEvictableIdleTime,
    NumTestsPerEvictionRun)

  /**
   * The name is trimmed and looked up again on each call. An unknown name makes the call throw a
   * ConnectionBusRuntimeException that names the prefixed key, such as SourceDatabaseType, and
   * keeps the lookup's exception as its cause.
   */
  override def dbmsType: Option[DbmsType] = DatabaseType.value.map { name =>
    try DbmsType.getType(name.trim)
    catch {
      case e: IllegalArgumentException =>
        throw new ConnectionBusRuntimeException(s"Unknown database type '$name' in setting ${prefix}DatabaseType.", e)
    }
  }

  override def jdbcUrl: Option[String] = DatabaseJdbcUrl.value

  override def host: Option[String] = DatabaseHost.value

  override def databaseName: Option[String] = DatabaseName.value

  override def useSsl: Option[Boolean] = DatabaseUseSsl.value

  override def oracleServiceName: Option[String] = OracleServiceName.value

  override def userName: Option[String] = DatabaseUserName.value

  override def password: Option[String] = DatabasePassword.value

  /**
   * getOrElse(false) gives the same answer as the entry's default when the Option is empty.
   */
  override def useIntegratedSecurity: Boolean = DatabaseUseIntegratedSecurity.value.getOrElse(false)

  /** The built-in (HSQLDB) databases live under data/database in the application directory. */
  override def builtInDatabasePath: File = new File(basePath, "data/database")

  /**
   * Comes from the registry; builtInDatabasePath resolves data/database against this folder.
   */
  override def basePath: File = configRegistry.basePath

  override def disableBulkInsert: Boolean = DatabaseDisableBulkInsert.value.getOrElse(false)

  override def connectionPoolingMaxWait: FiniteDuration = millis(MaxWait)

  /**
   * These pool numbers call get, relying on the defaults given at declaration.
   */
  override def connectionPoolingMaxActive: Int = MaxActive.value.get

  override def connectionPoolingMaxIdle: Int = MaxIdle.value.get

  override def connectionPoolingMinIdle: Int = MinIdle.value.get

  override def connectionPoolingTimeBetweenEvictionRuns: FiniteDuration = millis(TimeBetweenEvictionRuns)

  override def connectionPoolingSoftMinEvictableIdleTime: FiniteDuration = millis(SoftMinEvictableIdleTime)

  override def connectionPoolingNumTestsPerEvictionRun: Int = NumTestsPerEvictionRun.value.get

  /**
   * Turns a millisecond count into a duration, so 30000 from TimeBetweenEvictionRuns becomes 30
   * seconds.
   */
  private def millis(entry: ConfigEntry[Long]): FiniteDuration = entry.value.get.milliseconds
}
