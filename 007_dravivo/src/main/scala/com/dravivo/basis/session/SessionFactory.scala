/*
 * Creates user, persistent and system sessions and registers each one under a phantom reference on
 * a shared reference queue, so that its destroyer runs after the session becomes unreachable. The
 * map keeps every phantom reference reachable until the daemon cleanup thread dequeues it, calls
 * cleanup and removes it. initializeLog must run before the user-session creators, which trace
 * without a null check, and initializeCleanup must run before anything is cleaned up.
 */
package com.dravivo.basis.session

import java.lang.ref.ReferenceQueue

import com.dravivo.logging.{ ILogManager, ILogNode }
import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{ IDravivoObject, ISession }
import java.util.concurrent.ConcurrentHashMap

trait ISessionFactory {

  def createUserSession(component: LocalComponent, user: User): UserSession

  def createPersistentSession(component: LocalComponent, user: User): PersistentSession

  def createPersistentSession(component: LocalComponent, sessionObject: IDravivoObject): PersistentSession

  def createSystemSession(component: LocalComponent): SystemSession
}

object SessionFactory extends ISessionFactory {

  /**
   * Only the keys matter: holding them strongly stops a phantom reference from being collected
   * before the queue delivers it.
   */
  private val phantomReferences: ConcurrentHashMap[SessionPhantomReference, Boolean] =
    new ConcurrentHashMap[SessionPhantomReference, Boolean]()

  private val referenceQueue: ReferenceQueue[ISession] = new ReferenceQueue[ISession]()

  private var logger: ILogNode = _

  def initializeLog(logManager: ILogManager): Unit =
    logger = logManager.getLogNode("Core")

  def initializeCleanup(): Unit = {
    // The isAlive check keeps a second call from starting the thread again, and the daemon flag
    // lets the JVM exit while the thread waits.
    if (!referenceThread.isAlive) {
      referenceThread.setDaemon(true)
      referenceThread.start()
    }
  }

  private def registerPhantomReference[T <: Session](session: T): T = {
    // The destroyer is passed separately because a phantom reference never gives back its
    // referent, so cleanup cannot reach the session.
    val ref = new SessionPhantomReference(session, session.getSessionDestroyer, referenceQueue)
    phantomReferences.put(ref, true)
    session
  }

  override def createUserSession(component: LocalComponent, user: User): UserSession =
    createSessionForUser(component, user, () => new PersistentSession(component, user))

  override def createPersistentSession(component: LocalComponent, user: User): PersistentSession =
    createSessionForUser(component, user, () => new PersistentSession(component, user))

  /**
   * Builds the session through the factory, registers and traces it, then casts it back to the
   * caller's type A.
   */
  private def createSessionForUser[A <: Session](component: LocalComponent, user: User, factory: () => A): A = {
    val session: Session = factory()

    registerPhantomReference(session)

    if (logger.isTraceEnabled) {
      logger.trace(
        "Created session '" + session.id + "' for '" + user.getName + "' (Number of concurrent sessions: " +
        component.core.getNumberConcurrentSessions + ").")
    }

    session.asInstanceOf[A]
  }

  override def createPersistentSession(component: LocalComponent, sessionObject: IDravivoObject): PersistentSession =
    registerPhantomReference(new PersistentSession(component, sessionObject))

  override def createSystemSession(component: LocalComponent): SystemSession = {

    val systemSession = registerPhantomReference(new SystemSession(component))

    if (logger != null && logger.isTraceEnabled) {
      logger.trace("Creating system session '" + systemSession.getId + "'")
    }
    systemSession
  }

  // Destroys sessions once they have been garbage collected and their phantom reference is enqueued
  private val referenceThread = new Thread {
    override def run() {

      while (true) {

        var ref: SessionPhantomReference = null

        try {
          // Blocks until the garbage collector enqueues a registered reference.
          ref = referenceQueue.remove.asInstanceOf[SessionPhantomReference]
          ref.cleanup()
        } catch {
          case ex: Exception => logger.error("An error occurred during destroying session.", ex)
        } finally {
          try {
            phantomReferences.remove(ref, true)
          } catch {
            case ex: Exception => logger.error("An error occurred during removing the phantom reference.", ex)
          }
        }
      }
    }
  }
}
