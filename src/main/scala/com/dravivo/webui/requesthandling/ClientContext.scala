package com.dravivo.webui.requesthandling

import com.dravivo.basis.session.Session
import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, IFeedback}
import com.dravivo.webui.state.{ClientState, ClientStateImpl}

import java.util.concurrent.CopyOnWriteArrayList
import scala.jdk.CollectionConverters._

/**
 * The context of a request of the web client: besides the session's context it holds the client's state (the
 * objects the answer sends) and the feedback (instructions) the answer carries. A sudo clone shares both.
 */
class ClientContext private (session: Session, sudo: Boolean, clientState: ClientState,
                             feedback: CopyOnWriteArrayList[IFeedback]) extends Context(session, sudo) {

  def this(session: Session) = this(session, false, new ClientStateImpl, new CopyOnWriteArrayList[IFeedback]())

  def state(): ClientState = clientState

  def addFeedback(fb: IFeedback): Unit = feedback.add(fb)

  /** The feedback added so far, in the order it was added. */
  def feedbackList: Seq[IFeedback] = feedback.asScala.toSeq

  /** Takes the state a background job ended with: its objects and the ids it committed, rolled back, deleted and created. */
  def resetStateFromBackgroundJob(objects: List[IDravivoObject], commits: List[Long], rollbacks: List[Long],
                                  deletes: List[Long], creates: List[Long]): Unit =
    clientState.resetStateFromBackgroundJob(objects, commits, rollbacks, deletes, creates)

  /** The objects of the client's state are the instances this context works with. */
  override def getHeldObject(id: IDravivoIdentifier): Option[IDravivoObject] = clientState.getFromState(id)

  override def createSudoClone(): ClientContext = {
    val clone = new ClientContext(session, true, clientState, feedback)
    shareTransactionWith(clone)
    clone
  }
}
