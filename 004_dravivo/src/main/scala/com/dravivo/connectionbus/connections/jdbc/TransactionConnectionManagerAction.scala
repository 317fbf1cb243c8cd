/*
 * Manages one database transaction on a single JDBC connection, which is opened on the first
 * getConnection call and set to the requested isolation level. Callers mark the transaction busy
 * or idle through setInUse. Going idle schedules this object as a timeout task, and its run method
 * rolls the transaction back. Commit, rollback and timeout all cancel that task where they can,
 * unregister the transaction id and close the connection. Savepoints are stored under
 * caller-supplied UUIDs so they can later be rolled back to or released.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.sql.{Connection, SQLException, Savepoint}
import java.util.UUID
import java.util.concurrent.ScheduledFuture

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.datastorage.TransactionIsolationLevel
import com.dravivo.logging.ILogNode

import scala.collection.concurrent.TrieMap

class TransactionConnectionManagerAction(logger: ILogNode,
                                         transactionId: UUID,
                                         isolationLevel: TransactionIsolationLevel.Value,
                                         connectionManager: ConnectionManager,
                                         scheduleRollback: Runnable => ScheduledFuture[_],
                                         unregisterTransaction: UUID => Unit) extends Runnable {
  /**
   * Maps caller ids to JDBC savepoints. Entries are added only once a connection exists.
   */
  private val savepoints = TrieMap.empty[UUID, Savepoint]

  private var connection: Option[Connection] = None
  private var scheduledAction: Option[ScheduledFuture[_]] = None
  /**
   * Starts false, so the first setInUse(true) from getConnection does nothing. Only a later change
   * to false schedules the timeout.
   */
  private var isInUse: Boolean = false

  /**
   * Marks the transaction busy before returning the connection, which cancels any pending timeout
   * rollback. Later calls return the same cached connection.
   */
  def getConnection: Connection = synchronized {
    setInUse(true)
    this.connection match {
      case Some(connection) => connection
      case None =>
        val connection = connectionManager.getConfigurator.upgradeConnection(connectionManager.getConnection, isolationLevel)
        // Streaming transactions keep auto-commit on. Every other level runs in manual commit
        // mode.
        if (isolationLevel != TransactionIsolationLevel.Streaming) {
          connection.setAutoCommit(false)
        }
        this.connection = Some(connection)
        connection
    }
  }

  /**
   * Acts only when the flag changes, so repeated false calls do not stack timeout tasks.
   */
  def setInUse(inUse: Boolean): Unit = synchronized {
    if (isInUse != inUse) {
      isInUse = inUse
      isInUse match {
        case true =>
          scheduledAction.foreach(_.cancel(false))
        case false =>
          scheduledAction = Some(scheduleRollback(this))
      }
    }
  }

  /**
   * Does nothing if getConnection has not been called yet. A SQLException becomes
   * ConnectionBusRuntimeException.
   */
  def addSavepoint(savepointId: UUID): Unit = try {
    connection.foreach { connection =>
      val savepoint = connection.setSavepoint()
      savepoints += savepointId -> savepoint
    }
  } catch {
    case e: SQLException => throw new ConnectionBusRuntimeException(e)
  }

  def removeSavepoint(savepointId: UUID): Unit = {
    // The entry is removed from the map even when the release is skipped or fails. Failures are
    // only logged.
    savepoints.remove(savepointId).foreach(savepointToRemove => try {
      // For SQL Server and Oracle the JDBC release is skipped and only the map entry is dropped.
      val skip = connectionManager.getConfigurator.getConfiguration.dbmsType match {
        case Some(DbmsType.SQLSERVER) => true
        case Some(DbmsType.ORACLE) => true
        case other => false
      }
      if (!skip) {
        connection.foreach(_.releaseSavepoint(savepointToRemove))
      }
    } catch {
      case e: SQLException => logger.error(e)
    })
  }

  def rollbackSavepoint(savepointId: UUID): Unit = try {
    savepoints.get(savepointId) match {
      // An unknown id rolls back the whole transaction but leaves the connection open and
      // registered.
      case Some(savepoint) => connection.foreach(_.rollback(savepoint))
      case None => connection.foreach(_.rollback())
    }
  } catch {
    case e: SQLException => throw new ConnectionBusRuntimeException(e)
  }

  def commitDatabaseTransaction(): Unit = {
    scheduledAction.foreach(_.cancel(false))
    // A failed commit is rolled back and reported to the caller; either way the transaction is
    // unregistered and its connection closed.
    try {
      connection.foreach(_.commit())
    } catch {
      case e: SQLException =>
        logger.error(s"Error occurred on commit database transaction. ${e.getLocalizedMessage}")
        internalRollbackDatabaseTransaction()
        throw new ConnectionBusRuntimeException(e)
    }
    unregisterTransaction(transactionId)
    closeConnection()
  }

  def rollbackDatabaseTransaction(): Unit = {
    scheduledAction.foreach(_.cancel(false))
    internalRollbackDatabaseTransaction()
  }

  // Rollback when timeout occurs
  override def run(): Unit = {

    // Logs a warning only while the connection is open and in manual commit mode. The rollback
    // below runs in every case.
    connection
      .filterNot(_.isClosed)
      .filterNot(_.getAutoCommit)
      .foreach(_ => {
        logger.warn(s"Transaction $transactionId aborted due to timeout")
      })

    internalRollbackDatabaseTransaction()
  }

  /**
   * Rollback errors are logged rather than thrown, so unregistering and closing still happen.
   */
  private def internalRollbackDatabaseTransaction(): Unit = {
    try {
      connection.foreach(_.rollback())
    } catch {
      case e: SQLException => logger.error(s"Error occurred on rollback database transaction. ${e.getLocalizedMessage}")
    }
    unregisterTransaction(transactionId)
    closeConnection()
  }

  private def closeConnection(): Unit = {
    connection.foreach(connection => {
      try {
        // Restores auto-commit before close. This is skipped for Streaming, which never turned it
        // off.
        if (isolationLevel != TransactionIsolationLevel.Streaming) {
          connection.setAutoCommit(true)
        }
      } catch {
        case e: SQLException => logger.error(s"Error on set transaction mode off. ${e.getLocalizedMessage}")
      }
      try {
        connection.close()
      } catch {
        case e: SQLException =>
          // A connection that fails to close is handed back to the manager as invalid.
          connectionManager.invalidateConnection(connection)
          logger.error(s"Error on closing JDBC connection after transaction. ${e.getLocalizedMessage}")
      }
    })
  }
}
