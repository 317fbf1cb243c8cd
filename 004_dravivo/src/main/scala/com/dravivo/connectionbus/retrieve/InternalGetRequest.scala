/*
 * Holds the options of a get request as mutable fields, with unset object options kept as None and
 * read back as null through orNull. Concrete request types extend it and must supply log and trace
 * lines, and override getSuitableRequest to produce an OQL request, since the default throws. The
 * companion's copy moves every option from one request onto another, which GetRequestHandler uses
 * to give each identifier batch the settings of the request it was split from.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.connectionbus.retrieve.requests.InternalOqlGetRequest
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.shared.util.MiscUtils.AnyValueOps
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.core.IContext

object InternalGetRequest {

  val OQL: String = "OQL"
  val XPATH: String = "XPath"

  /**
   * Transfers the options only; identifiers and query content stay with the source, so the caller
   * adds them afterwards. The execution context is set to the same object, not a duplicate.
   */
  def copy(source: InternalGetRequest, destination: InternalGetRequest): Unit = {
    destination.setRetrievalSchema(source.getRetrievalSchema())
    destination.setResultType(source.getResultType)
    destination.setRetrieveCount(source.shouldRetrieveCount())
    destination.setSecurityDisabled(source.isSecurityDisabled)
    destination.setAccessRightsToRetrieve(source.getAccessRightsToRetrieve)
    destination.setRetrieveOnlyRights(source.mustRetrieveOnlyRights)
    destination.setRestrictAssociatedObjects(source.restrictAssociatedObjects)
    destination.setQueryTimeout(source.getQueryTimeout())
    destination.setExecutionContext(source.getExecutionContext)
    destination.setLockType(source.getLockType)
  }
}

abstract class InternalGetRequest extends GetRequest {

  private var retrievalSchema: Option[InternalRetrievalSchema] = None
  private var resultType: Option[ResultType] = None
  private var retrieveCount: Boolean = false
  private var lockType: GetRequest.LockType = GetRequest.NoLocking
  private var securityDisabled: Boolean = false
  private var accessRightsToRetrieve: Int = 0
  private var retrieveOnlyRights: Boolean = false
  private var restrictAssociated: Boolean = false
  private var queryTimeout: Int = 0
  private var executionContext: Option[ExecutionContext] = None

  override def getRetrievalSchema(): InternalRetrievalSchema = this.retrievalSchema.orNull

  override def setRetrievalSchema(retrievalSchema: IRetrievalSchema): Unit = {
    this.retrievalSchema = retrievalSchema.asOptionOf[InternalRetrievalSchema]
  }

  def getResultType: ResultType = this.resultType.orNull

  override def setResultType(resultType: ResultType): Unit = {
    this.resultType = Option(resultType)
  }

  override def setRetrieveCount(shouldRetrieveCount: Boolean): Unit = {
    this.retrieveCount = shouldRetrieveCount
  }

  override def shouldRetrieveCount(): Boolean = this.retrieveCount

  def isSecurityDisabled: Boolean = this.securityDisabled

  def getLockType: GetRequest.LockType = this.lockType

  override def setLockType(lockType: GetRequest.LockType): Unit = {
    this.lockType = lockType
  }

  override def setSecurityDisabled(securityDisabled: Boolean): Unit = {
    this.securityDisabled = securityDisabled
  }

  /**
   * Bitmask test that every bit of accessRight is requested: with 6 stored, asking for 2 gives 6 &
   * 2 = 2, true, while asking for 3 gives 6 & 3 = 2, false.
   */
  def mustRetrieveAccessRight(accessRight: Int): Boolean = (this.accessRightsToRetrieve & accessRight) == accessRight

  /**
   * Zero, the default, means no particular rights were selected, so all are retrieved.
   */
  def mustRetrieveAllAccessRights: Boolean = this.accessRightsToRetrieve == 0

  override def setAccessRightsToRetrieve(accessRights: Int): Unit = {
    this.accessRightsToRetrieve = accessRights
  }

  def getAccessRightsToRetrieve: Int = this.accessRightsToRetrieve

  def mustRetrieveOnlyRights: Boolean = this.retrieveOnlyRights

  override def setRetrieveOnlyRights(retrieveOnlyRights: Boolean): Unit = {
    this.retrieveOnlyRights = retrieveOnlyRights
  }

  def restrictAssociatedObjects: Boolean = this.restrictAssociated

  def setRestrictAssociatedObjects(restrictAssociatedObjects: Boolean): Unit = {
    this.restrictAssociated = restrictAssociatedObjects
  }

  override def getQueryTimeout(): Int = this.queryTimeout

  override def setQueryTimeout(queryTimeout: Int): Unit = {
    this.queryTimeout = queryTimeout
  }

  /**
   * GetRequestHandler calls this on every request it sends, so any subclass that reaches it must
   * override this method.
   */
  @throws[ConnectionBusException]
  def getSuitableRequest(context: IContext): InternalOqlGetRequest = throw new UnsupportedOperationException()

  def getExecutionContext: ExecutionContext = this.executionContext.orNull

  def setExecutionContext(executionContext: ExecutionContext): Unit = {
    this.executionContext = Option(executionContext)
  }

  def createLogLine: String

  def toTraceString: String

  /**
   * Needs an execution context whose queryContext is defined, otherwise get throws;
   * doOtherRequests checks isDefined before asking for log lines.
   */
  protected def logLine(format: String, query: String): String = getExecutionContext.queryContext.get.withQuery(format, query)
}
