/*
 * Hands out pooled JDBC connections from a configurator that the companion initializes with a
 * login timeout. Each connection attempt runs up to four times, sleeping longer between tries. The
 * configurator's mapper can make an SQLException fail at once. A private flag records a final
 * failure on a connection-level state, so the next success logs a reconnect. The close helpers
 * restore autocommit and invalidate any connection that fails to close.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.sql.{Connection, SQLException, Statement}

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.logging.ILogNode

import scala.concurrent.duration._
import scala.util.control.NonFatal

object ConnectionManager {
  /**
   * The constructor is private, so instances only come from here, after the configurator has been
   * initialized.
   */
  def apply(configuratorLoader: (DatabaseConfiguration) => JdbcDataStoreConfigurator, configuration: DatabaseConfiguration, loginTimeout: FiniteDuration, logger: ILogNode) = {
    val configurator = configuratorLoader(configuration)
    configurator.initialize(loginTimeout)
    new ConnectionManager(configurator, logger)
  }
}

class ConnectionManager private (configurator: JdbcDataStoreConfigurator, logger: ILogNode) {

  @throws(classOf[SQLException])
  def getConnection : Connection = {
    @throws(classOf[SQLException])
    def attemptToConnect(iteration: Int): Connection = {
      try {
          configurator.getDataSource.getConnection
      } catch {
        case sqlEx: SQLException =>
          // Throws for states that should not be retried and on the fourth attempt; returning
          // normally means another attempt follows.
          handleSqlException(iteration, sqlEx)

          //retry
          Thread.sleep(msToWait(iteration))
          attemptToConnect(iteration + 1)
        // Non-SQL failures are wrapped and never retried; an SQLException thrown by the handler
        // above leaves the catch block and is not caught by this case.
        case e: Throwable =>
          throw new ConnectionBusRuntimeException(e)
      }
    }

    val connection = attemptToConnect(1)
    // Set only after an earlier call gave up on a connection-level state, so the reconnect message
    // is logged once after such a failure.
    if (lastConnectionFailed) {
      logger.info("Successfully reconnected to database.")
      lastConnectionFailed = false
    }
    connection
  }

  def closeStatementAndConnection(statement: Statement) {
    // Read before closing the statement, because a closed statement may no longer report its
    // connection; null leaves nothing further to close.
    val connection = Option(statement.getConnection)

    try {
      statement.close()
    } catch {
      case NonFatal(e) =>
        logger.error("Error on closing JDBC statement: " + e.getMessage)
    }

    connection.foreach(closeConnection)
  }

  def closeConnection(connection: Connection) {
    try {
      if (!connection.isClosed) {
        //commit work
        connection.setAutoCommit(true)
      }
      connection.close()
    } catch {
      case NonFatal(e) =>
        invalidateConnection(connection)

        logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage, e)
    }
  }

  /**
   * Reset the connection pool
   */
  def reset() {
    configurator.resetPool()
  }

  /**
   * Invalidate the given connection in the connection pool
   * @param connection The connection to invalidate
   */
  def invalidateConnection(connection: Connection) = configurator.invalidateConnection(connection)

  /**
   * Retrieve a connection to the designated admin data source, or null if there is none.
   */
  def getAdminConnection: Connection = {
    @throws(classOf[SQLException])
    def attemptToConnectAdmin(iteration: Int): Option[Connection] = {
      try {
        // Without an admin data source this yields None, which orNull below turns into null with
        // no retry.
        Option(configurator.getAdminDataSource).map(_.getConnection)
      } catch {
        case sqlEx: SQLException =>
          handleAdminConnectionSqlException(iteration, sqlEx)

          //retry
          Thread.sleep(msToWait(iteration))
          attemptToConnectAdmin(iteration + 1)
        case e: Throwable =>
          throw new ConnectionBusRuntimeException(e)
      }
    }

    attemptToConnectAdmin(1).orNull
  }

  /**
   * Sleeps happen only after failed attempts 1 to 3, because attempt 4 throws first, so the waits
   * add up to at most 700 ms.
   */
  private def msToWait(iteration: Int) = 50l << iteration //100, 200, 400 ms

  def shutdown(): Unit = configurator.shutdown()

  def getConfigurator = configurator

  private def handleSqlException(iteration: Int, ex: SQLException) {
    //handle exceptions that indicate that the database or user does not exist
    val mapper = configurator.getMapper
    Option(mapper.dataStoreNotExistState)
      .filter(notExistState => notExistState.errorCode == ex.getErrorCode &&
      notExistState.state == ex.getSQLState)
      .foreach(_ =>
      throw ex)

    configurator.getObjectPool.foreach(objectPool => {
      logger.warn("Database connections: " + objectPool.getNumActive + " active, "
        + objectPool.getNumIdle + " idle.")
    })

    // Errors the mapper can phrase for a user are rethrown without retrying.
    if (mapper.getUserFriendlyMessage(ex.getErrorCode, ex.getSQLState).isDefined)
      throw ex

    logConnectionError(ex, iteration)

    // Example: SQLState 08001 on attempt 4 sets the flag, 57014 does not, and a null state just
    // rethrows.
    if (iteration > 3) {
      val sqlState = ex.getSQLState
      if (sqlState != null) {
        if (sqlState.startsWith("08")) {
          //Connection exception
          lastConnectionFailed = true
        } else if (sqlState.startsWith("57")) {
          //Operator intervention, except for 57014: Canceling statement due to user request
          if (sqlState != "57014") {
            lastConnectionFailed = true
          }
        }
      }
      throw ex
    }
  }

  private def handleAdminConnectionSqlException(iteration: Int, ex: SQLException) {
    //handle exceptions that indicate that the database or user does not exist
    val mapper = configurator.getMapper
    Option(mapper.dataStoreNotExistState)
      .filter(notExistState => notExistState.errorCode == ex.getErrorCode &&
      notExistState.state == ex.getSQLState)
      .foreach(_ =>
      throw ex)

    if (mapper.getUserFriendlyMessage(ex.getErrorCode, ex.getSQLState).isDefined)
      throw ex

    logConnectionError(ex, iteration)

    // Unlike the main path, giving up here never sets the reconnect flag.
    if (iteration > 3) {
      throw ex
    }
  }

  private def logConnectionError(ex: SQLException, iteration: Int) {
    val db = configurator.getConfiguration.databaseIdentifier
    val state = ex.getSQLState
    val code = ex.getErrorCode
    val msg = ex.getMessage
    val answer = if (iteration > 3) "giving up" else "retrying"
    logger.error(s"Opening JDBC connection to $db failed with SQLState: $state Error code: $code Message: \"$msg\", $answer...($iteration/4)")
  }

  /**
   * Cleared by getConnection after a success and set only by handleSqlException on the final
   * attempt.
   */
  private var lastConnectionFailed = false

}
