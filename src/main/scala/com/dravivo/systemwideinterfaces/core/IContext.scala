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
}
