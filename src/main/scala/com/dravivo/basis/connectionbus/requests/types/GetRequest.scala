package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.basis.connectionbus.requests.{ResultType, RetrievalSchema}
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema

/**
 * A request that reads data through the connection bus.
 */
trait GetRequest {

  def getRetrievalSchema(): RetrievalSchema

  def setRetrievalSchema(retrievalSchema: IRetrievalSchema): Unit

  def setResultType(resultType: ResultType): Unit

  def setRetrieveCount(shouldRetrieveCount: Boolean): Unit

  def shouldRetrieveCount(): Boolean

  def setLockType(lockType: GetRequest.LockType): Unit

  def setSecurityDisabled(securityDisabled: Boolean): Unit

  def setAccessRightsToRetrieve(accessRights: Int): Unit

  def setRetrieveOnlyRights(retrieveOnlyRights: Boolean): Unit

  def getQueryTimeout(): Int

  def setQueryTimeout(queryTimeout: Int): Unit
}

object GetRequest {

  /**
   * How the rows a request reads are locked.
   */
  sealed trait LockType {
    def lockForUpdate: Boolean
    def skipsLocksIfPossible: Boolean
  }

  /**
   * Rows are read without a lock.
   */
  case object NoLocking extends LockType {
    override def lockForUpdate: Boolean = false
    override def skipsLocksIfPossible: Boolean = false
  }

  /**
   * Rows are locked for update until the transaction ends. With skipLocked, rows another
   * transaction has locked are skipped where the database supports that.
   */
  final case class LockForUpdate(skipLocked: Boolean) extends LockType {
    override def lockForUpdate: Boolean = true
    override def skipsLocksIfPossible: Boolean = skipLocked
  }
}
