package com.dravivo.basis.action

import java.util
import java.util.UUID

import com.dravivo.basis.session.Session
import com.dravivo.core.conf.Configuration
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction, IDravivoObject}

/**
 * The runtime's context: the session it belongs to, whether it is a sudo context, the database
 * transaction it runs in (started and ended through the connection bus) and the stack of actions
 * running in it.
 */
class Context(session: Session, sudo: Boolean) extends IContext {

  def this(session: Session) = this(session, false)

  private val actionStack: util.Deque[ICoreAction[_]] = new util.concurrent.LinkedBlockingDeque[ICoreAction[_]]()
  @volatile private var transactionId: Option[UUID] = None

  override def getSession(): Session = session

  override def isSudo(): Boolean = sudo

  /** A context of the same session with sudo rights; it shares this context's transaction. */
  override def createSudoClone(): Context = {
    val clone = new Context(session, true)
    clone.transactionId = transactionId
    clone
  }

  /** The instance of the object this context holds (changed and not committed yet), which retrieval by id gives in it; none here. */
  def getHeldObject(id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier): Option[IDravivoObject] = None

  /** Lets a clone made by a subclass share this context's transaction. */
  protected def shareTransactionWith(clone: Context): Unit = clone.transactionId = transactionId

  /** A new context of the same session (same rights) that has no transaction and no actions yet. */
  def createClone(): Context = new Context(session, sudo)

  override def isInTransaction(): Boolean = transactionId.isDefined

  override def getTransactionId(): UUID = transactionId.orNull

  override def getActionStack(): util.Deque[ICoreAction[_]] = actionStack

  private val dataValidations = new util.concurrent.CopyOnWriteArrayList[DataValidationInfo]()

  override def addDataValidation(dataValidationInfo: DataValidationInfo): Unit = dataValidations.add(dataValidationInfo)

  override def getDataValidationList(): util.List[DataValidationInfo] = dataValidations

  @volatile private var executionType: IContext.ExecutionType = IContext.ExecutionType.UNKNOWN

  override def getExecutionType(): IContext.ExecutionType = executionType

  override def setExecutionType(executionType: IContext.ExecutionType): Unit = this.executionType = executionType

  /** The settings of the runtime this context runs in. */
  override def getSystemConfiguration(): Configuration = session.getComponent.configuration

  /** Identifies this context among the runtime's current executions. */
  val executionId: UUID = UUID.randomUUID()

  @volatile private var thread: Thread = _

  /** Marks the calling thread as running this context's action; returns the thread marked before. */
  def enterThread(): Thread = { val previous = thread; thread = Thread.currentThread(); previous }

  /** Restores the thread marked before enterThread. */
  def leaveThread(previous: Thread): Unit = thread = previous

  /** Interrupts the thread running this context's action; false when no action runs in it. */
  def interrupt(): Boolean = Option(thread) match {
    case Some(t) => t.interrupt(); true
    case None => false
  }

  /** Starts a database transaction for this context, unless one is running already. */
  def startTransaction(): Unit = synchronized {
    if (transactionId.isEmpty) transactionId = Some(session.getComponent.connectionBus.startTransaction())
  }

  /** Commits the running transaction, if any. */
  def endTransaction(): Unit = synchronized {
    transactionId.foreach { id =>
      transactionId = None
      session.getComponent.connectionBus.commitTransaction(id)
    }
  }

  /** Rolls back the running transaction, if any. */
  def rollbackTransAction(): Unit = synchronized {
    transactionId.foreach { id =>
      transactionId = None
      session.getComponent.connectionBus.rollbackTransaction(id)
    }
  }

  /** The object of the user of the session; empty for the system session. */
  def getCurrentUserObjectOpt: Option[IDravivoObject] =
    if (session.isSystemSession()) None
    else Option(session.getUser(this)).collect { case user: com.dravivo.basis.session.User => user.getDravivoObject }

  def getCurrentUserObject: IDravivoObject = getCurrentUserObjectOpt.orNull

  override def toString: String = s"Context(session=${session.getUserName()}, sudo=$sudo, transaction=$transactionId)"
}
