package com.dravivo.basis.session

import java.util
import java.util.{Date, TimeZone, UUID}

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, ISession}

/**
 * A session of the runtime: of a user (UserSession) or of the system (SystemSession). Contexts are
 * created from it; destroy runs the session's cleanup once.
 */
abstract class Session(component: LocalComponent, initialId: UUID, systemSession: Boolean) extends ISession {

  protected val logger: ILogNode = component.core.getLogger("Core")

  protected def core: InternalCore = component.core

  protected[session] var id: UUID = initialId

  /** The System.Session object of a user session; null for the system session. */
  protected var sessionObject: IDravivoObject = _

  /** The System.Session object of a user session; null for the system session. */
  def getDravivoObject(): IDravivoObject = sessionObject

  protected var user: User = _

  protected var lastActive: Date = new Date

  private var timeZone: TimeZone = _

  /**
   * Holds the session weakly, so that a session registered for cleanup after garbage collection
   * (SessionFactory) can still be collected.
   */
  private val sessionDestroyer = new SessionDestroyer(this)

  def getComponent: LocalComponent = component

  override def getId(): UUID = id

  def getLastActive: Date = lastActive

  /** Marks the session as active now. */
  def keepAlive(): Unit = lastActive = new Date

  override def isSystemSession(): Boolean = systemSession

  def isLongLived: Boolean = false

  override def getTimeZone(): TimeZone = timeZone

  /** Sets the time zone from a System.TimeZone object (its "Code" attribute, e.g. "Europe/Amsterdam"). */
  protected def setTimeZone(timeZoneObject: IDravivoObject): Unit =
    Option(timeZoneObject.getValue[String](createSudoContext(), "Code")).foreach(code => timeZone = TimeZone.getTimeZone(code))

  /** A new context of this session. */
  def createContext(): Context = new Context(this)

  /** A new context of this session with sudo rights. */
  def createSudoContext(): Context = new Context(this, true)

  def getUserId(): IDravivoIdentifier

  def getGrantableRoleNames(): util.Set[String]

  def getCsrfToken(): String

  def getReadOnlyHashKey: String

  def getSessionDestroyer: SessionDestroyer = sessionDestroyer

  /** Runs the cleanup of the session; later calls do nothing. */
  def destroy(): Unit = sessionDestroyer.destroy()

  private[session] def runCleanup(): Unit = cleanup()

  protected def cleanup(): Unit
}
