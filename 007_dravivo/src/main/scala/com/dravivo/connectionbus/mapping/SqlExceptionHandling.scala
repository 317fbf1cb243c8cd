package com.dravivo.connectionbus.mapping

import java.sql.BatchUpdateException
import java.sql.SQLException
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes._
import com.dravivo.shared.util.MiscUtils._

trait SqlExceptionHandling {
  def connectionErrorState: SqlState
  def connectionTimeoutState: SqlState
  def dataStoreNotExistState: SqlState
  def uniqueConstraintViolationState: SqlState
  def serializationFailureState: List[SqlState]

  /**
   * Vendor error codes telling that the database has already rolled back the transaction. None by
   * default.
   */
  def rollbackedTransactionErrorCodes: Seq[Int] = Seq.empty

  def sqlState(exc: SQLException): String = exc.getSQLState
  def errorCode(exc: SQLException): Int = exc.getErrorCode

  protected def uniqueConstraintNamePattern: Option[String]

  /**
   * Lazy, so a subclass that supplies the pattern as a val is initialised before it is read; None
   * disables parsing.
   */
  private lazy val uniqueConstraintNameRegex = uniqueConstraintNamePattern map (_.r)

  /**
   * Tries to detect the index of the statement in the batch that caused the given BatchUpdateException.
   * If no such index can be detected, returns None.
   */
  def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int]

  /**
   * False for every modification type unless overridden.
   */
  def shouldFallbackToPerRowExecution(modificationType: ModificationType): Boolean = false

  /**
   * The extractor needs the whole message to match and exactly one capture group, which becomes
   * the constraint name.
   */
  protected def parseUniqueConstraintNameFromError(message: String): Option[String] =
    uniqueConstraintNameRegex flatMap { pattern =>
      message whenMatch {
        case pattern(a) => a
      }
    }
}
