/*
 * Probes the configured database at startup and records what model synchronization needs.
 * initialize builds a ModelSynchronizationInformation marked as a migration update, opens and
 * closes one connection through retry, and flags database creation when the probe reports a
 * missing database. retry repeats the attempt, sleeping timeout milliseconds each time, while the
 * mapper classes the SQLException as a connection error or timeout. Other SQL errors become
 * ConnectionBusRuntimeException with a friendly message.
 */
package com.dravivo.connectionbus

import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation
import com.dravivo.connectionbus.connections.jdbc.{ ConnectionManager, JdbcDataStoreConfigurator }
import com.dravivo.connectionbus.mapping.{ Mapper, SqlState }
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationInformation
import com.dravivo.logging.ILogNode

import scala.util.{ Failure, Success, Try, Using }

object ConnectionBusInitializer {
  /**
   * Default pause between connection attempts in milliseconds, since the value is passed to
   * Thread.sleep.
   */
  val DefaultConnectionTimeOut: Long = 10000L

  def apply(
      connectionManager: ConnectionManager,
      logger: ILogNode,
      timeout: Long
  ): ConnectionBusInitializer =
    new ConnectionBusInitializer(connectionManager, logger, timeout)

  def apply(
      connectionManager: ConnectionManager,
      logger: ILogNode
  ): ConnectionBusInitializer =
    new ConnectionBusInitializer(connectionManager, logger)
}

class ConnectionBusInitializer(
    val connectionManager: ConnectionManager,
    logger: ILogNode,
    timeout: Long = ConnectionBusInitializer.DefaultConnectionTimeOut
) {

  private val configurator: JdbcDataStoreConfigurator = connectionManager.getConfigurator
  private val mapper: Mapper = configurator.getMapper

  def initialize(): ModelSynchronizationInformation = {
    val dbSyncInfo = new ModelSynchronizationInformation(
      configurator.getDmlRenderer,
      connectionManager
    )

    dbSyncInfo.setReason(DatabaseSynchronizationInformation.MigrationUpdate)
    configurator.getConfiguration.databaseName.foreach(dbSyncInfo.setDatabaseName)

    try {
      // The connection is only a probe, so Using.resource closes it at once; any exception other
      // than the no-database one propagates out of initialize.
      Using.resource(createConnection)(_ => ())
    } catch {
      case _: ConnectionBusNoDBExistRuntimeException =>
        dbSyncInfo.setShouldCreateDatabase(true)
    }

    dbSyncInfo
  }

  private def createConnection: java.sql.Connection = {
    logger.debug("Trying to create initial database connection...")
    retry(connectionManager.getConnection)
  }

  @annotation.tailrec
  private def retry[Connection](fn: => Connection): Connection = {
    def throwNoDBExist =
      throw new ConnectionBusNoDBExistRuntimeException(
        configurator.getConfiguration.databaseName.orNull
      )

    def throwDefault(
        e: java.sql.SQLException
    ) =
      throw new ConnectionBusRuntimeException(getFriendlyExceptionMessage(e), e)

    Try(fn) match {
      case Success(c) => c

      case Failure(e: java.sql.SQLException) =>
        // A missing database is checked first, so it is reported even if it also matched a retry
        // state; both helpers throw, so reaching warnAndWait means the error is retryable.
        if (isDataStoreNotExistState(e)) throwNoDBExist
        if (!shouldRetry(e)) throwDefault(e)

        warnAndWait()
        retry(fn)

      case Failure(e) => throw e
    }
  }

  private def getFriendlyExceptionMessage(e: java.sql.SQLException): String = {
    val generalMessage = "Error on initializing database connection."
    mapper
      .getUserFriendlyMessage(e.getErrorCode, e.getSQLState)
      .fold(generalMessage)(v => s"$generalMessage $v")
  }

  private def warnAndWait(): Unit = {
    logger.warn("Cannot create database connection.")
    try {
      Thread.sleep(timeout)
    } catch {
      // An interrupt ends the wait and stops retrying; the interrupt flag is kept set.
      case e: InterruptedException =>
        Thread.currentThread().interrupt()
        throw new ConnectionBusRuntimeException("Interrupted while waiting for database connection.", e)
    }
  }

  private def isConnectionTimeoutState(e: java.sql.SQLException): Boolean =
    exceptionHasErrorSqlState(e, mapper.connectionTimeoutState)

  private def isConnectionErrorState(e: java.sql.SQLException): Boolean =
    exceptionHasErrorSqlState(
      e,
      mapper.connectionErrorState
    )

  private def shouldRetry(
      e: java.sql.SQLException
  ): Boolean =
    isConnectionErrorState(e) || isConnectionTimeoutState(e)

  private def hasJdbcUrlInsteadOfDatabaseName: Boolean =
    configurator.getConfiguration.jdbcUrl.isDefined

  private def isDataStoreNotExistState(
      e: java.sql.SQLException
  ): Boolean =
    // With a JDBC URL configured, the not-exist state is ignored, so that error goes on to the
    // retry checks instead of requesting database creation.
    !hasJdbcUrlInsteadOfDatabaseName &&
      exceptionHasErrorSqlState(
        e,
        mapper.dataStoreNotExistState
      )

  def exceptionHasErrorSqlState(
      e: java.sql.SQLException,
      sqlState: SqlState
  ): Boolean =
    // A null SqlState never matches; otherwise both the vendor error code and the SQLSTATE string
    // must equal the exception's.
    Option(sqlState).isDefined &&
      sqlState.errorCode == e.getErrorCode &&
      sqlState.state == e.getSQLState

}
