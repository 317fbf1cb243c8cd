package com.dravivo.systemwideinterfaces.core

import java.util
import java.util.UUID

/**
 * The context a piece of work runs in: its session, its transaction and the actions running.
 * A sudo context reads and writes without access checks.
 */
trait IContext {

  def getSession(): ISession

  def isSudo(): Boolean

  def createSudoClone(): IContext

  def isInTransaction(): Boolean

  def getTransactionId(): UUID

  /**
   * The actions running in this context, innermost last.
   */
  def getActionStack(): util.Deque[ICoreAction[_]]

  /** Adds the feedback of a failed data validation of an object to the context. */
  def addDataValidation(dataValidationInfo: com.dravivo.core.objectmanagement.DataValidationInfo): Unit

  /** The feedback of failed data validations added to the context. */
  def getDataValidationList(): util.List[com.dravivo.core.objectmanagement.DataValidationInfo]

  /** How the work of this context was started (UNKNOWN until it is set). */
  def getExecutionType(): IContext.ExecutionType

  def setExecutionType(executionType: IContext.ExecutionType): Unit

  /** The settings of the runtime the context belongs to. */
  def getSystemConfiguration(): com.dravivo.core.conf.Configuration

  // The context's database transaction.
  /** Starts a database transaction for this context, unless one is running already. */
  def startTransaction(): Unit

  /** Commits the running transaction, if any. */
  def endTransaction(): Unit

  /** Rolls back the running transaction, if any. */
  def rollbackTransAction(): Unit
}

// How the work of a context was started, for monitoring.
object IContext {
  sealed abstract class ExecutionType(val name: String) {
    override def toString: String = name
  }

  object ExecutionType {
    case object UNKNOWN extends ExecutionType("UNKNOWN")
    case object CLIENT extends ExecutionType("CLIENT")
    case object WEB_SERVICE extends ExecutionType("WEB_SERVICE")
    case object SCHEDULED_EVENT extends ExecutionType("SCHEDULED_EVENT")
  }
}
