/*
 * Tracks transactions by UUID and gives each one a single TransactionConnectionManagerAction,
 * created on its first getConnection call, which holds its connection. startTransaction only
 * records the id in startedTransactions, while the transactions map holds the actions, and both
 * are concurrent collections. Commit, rollback and savepoint calls are forwarded to the
 * transaction's action when one exists. Each action gets a scheduler bound to the configured
 * timeout, and it gets unregisterTransaction so that it can remove its own entries.
 */
package com.dravivo.connectionbus.connections.jdbc

import java.sql.Connection
import java.util.concurrent.{ConcurrentHashMap, ScheduledThreadPoolExecutor}

import com.dravivo.basis.connectionbus.ConnectionBusStatistics
import com.dravivo.datastorage.{ExecutionContext, TransactionContext}
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.uuid.RandomUuid.weakUuid

import java.util.UUID
import scala.collection.mutable
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._

class TransactionConnectionManager(
    logger: ILogNode,
    connectionManager: ConnectionManager,
    scheduledThreadPool: ScheduledThreadPoolExecutor,
    statistics: ConnectionBusStatistics,
    transactionTimeout: FiniteDuration
) {
  /**
   * A concurrent key set seen as a Scala mutable set, so that calls from several threads can add
   * and remove ids.
   */
  private val startedTransactions: mutable.Set[UUID] = ConcurrentHashMap.newKeySet[UUID]().asScala

  private type TransactionExecutionManager = TransactionConnectionManagerAction

  private val transactions = TrieMap.empty[UUID, TransactionExecutionManager]

  def isTransactionAlive(transactionId: UUID): Boolean = {
    startedTransactions.contains(transactionId)
  }

  def startTransaction(): UUID = {
    val uuid = weakUuid
    startedTransactions.add(uuid)
    uuid
  }

  def commitTransaction(transactionId: UUID): Unit = {
    transactions.get(transactionId) match {
      case Some(action) => action.commitDatabaseTransaction()
      // No action means getConnection was never called for this id, so there is nothing to commit
      // and only the ids are dropped.
      case None => // No action registered for this transaction
        unregisterTransaction(transactionId)
    }
  }

  def rollbackTransaction(transactionId: UUID): Unit = {
    transactions.get(transactionId) match {
      case Some(action) => action.rollbackDatabaseTransaction()
      case None => // No action registered for this transaction
        unregisterTransaction(transactionId)
    }
  }

  /**
   * Rolls back every action held at this moment; this method itself removes no entries.
   */
  def rollbackAll(): Unit = {
    transactions.values.foreach(_.rollbackDatabaseTransaction())
  }

  /**
   * A new savepoint id is returned even when the transaction has no action, and in that case
   * nothing is recorded.
   */
  def addSavepoint(transactionId: UUID): UUID = {
    val savepointId = weakUuid
    transactions.get(transactionId).foreach(_.addSavepoint(savepointId))
    savepointId
  }

  def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit = {
    transactions.get(transactionId).foreach(_.removeSavepoint(savepointId))
  }

  def closeConnection(transactionContext: TransactionContext): Unit = {
    // Closes nothing here; it only marks the transaction's action as not in use, and it does
    // nothing when there is no action.
    transactions.get(transactionContext.id()).foreach(_.setInUse(false))
  }

  /**
   * Roll backs to a savepoint
   *
   * @param transactionId transaction identifier
   * @param savepointId   savepoint
   */
  def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit = {
    transactions.get(transactionId).foreach(_.rollbackSavepoint(savepointId))
  }

  def getConnection(executionContext: ExecutionContext): Connection = {
    // Calling .get throws NoSuchElementException when the execution context carries no transaction
    // context.
    val transactionContext = executionContext.transactionContext().get
    val transactionId      = transactionContext.id()
    transactions
      .getOrElseUpdate(
        transactionId, {
          statistics.incrementTransactions()
          createAction(transactionContext, transactionId)
        }
      )
      .getConnection
  }

  private def unregisterTransaction(transactionId: UUID): Unit = {
    // Also passed to each action as its callback, so it removes both the started id and the
    // action.
    startedTransactions.remove(transactionId)
    transactions.remove(transactionId)
  }

  protected def createAction(transactionContext: TransactionContext, transactionId: UUID) =
    new TransactionConnectionManagerAction(
      logger,
      transactionId,
      transactionContext.isolationLevel(),
      connectionManager,
      scheduledThreadPool.schedule(_, transactionTimeout.length, transactionTimeout.unit),
      unregisterTransaction
    )
}
