/*
 * Manages a logged-in user's session and mirrors its state in a persistent System.Session object.
 * initUser sets the user, and createSessionObject then writes the id, tokens, long-lived flag,
 * user and activity time. keepAlive, setLongLived, associateWithUser and regenerateId keep that
 * object in step with the fields. timeout and expired decide expiry from the last activity.
 * cleanup and deleteFromStorage remove leftover autocommitted objects, an anonymous user, the
 * session object and download-once file documents.
 */
package com.dravivo.basis.session

import java.util
import java.util.{Date, UUID}

import com.dravivo.basis.action.user.commithandling.AutoCommitUtil
import com.dravivo.basis.component.LocalComponent
import com.dravivo.implicits._
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.util.using.Using

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

abstract class UserSession private[session] (
    component: LocalComponent,
    initialId: UUID,
    private val csrfToken: String,
    private val readOnlyHashKey: String,
    /** long lived session */
    private var longLived: Boolean
) extends Session(component, initialId, false) {

  if (logger.isTraceEnabled)
    logger.trace(
      "Created session '" + getId + "' for '" + getUserName + "' (Number of " +
        "concurrent sessions: " + component.core.getNumberConcurrentSessions + ")."
    )

  /**
   * Only when the context belongs to this same session is the user reloaded, through a sudo clone.
   * Any other context gets the cached user object.
   */
  override def getUser(context: IContext): User = {
    // If this is the session for the given context, it retrieves the latest user object
    if (this.getId == context.getSession.getId) {
      this.user = new User(component, context, core.retrieveId(context.createSudoClone(), getUserId))
    }
    this.user
  }

  /**
   * Returns null while no user has been set.
   */
  override def getUserName(): String = Option(this.user).map(_.getName).orNull

  override def getUserId(): IDravivoIdentifier = this.user.getId

  override def getUserRolesNames(): util.Set[String] = this.user.getUserRoleNames

  override def getGrantableRoleNames(): util.Set[String] = this.user.getGrantableRoleNames

  override def getCsrfToken(): String = this.csrfToken

  override def getReadOnlyHashKey: String = this.readOnlyHashKey

  /**
   * After the base keepAlive, the new lastActive time is written to the session object so the
   * stored record matches.
   */
  override def keepAlive(): Unit = {
    super.keepAlive
    sessionObject.setValue(createSudoContext, "LastActive", this.lastActive)
  }

  /**
   * The autocommitted objects of this session id are grouped by type. Each group is deleted
   * without events, and a count per type is added to the warning text.
   */
  override protected def cleanup(): Unit = {
    if (logger.isTraceEnabled)
      logger.trace("Remove session for user '" + getUserName + "'")
    // Remaining autocommitted objects are deleted directly from the database, without events
    val sudoContext           = component.sessionManager.createSystemContext()
    val autoCommittedObjects  = AutoCommitUtil.loadAutoCommittedObjects(core, sudoContext, id)
    val numAutocommittedItems = autoCommittedObjects.size
    if (numAutocommittedItems > 0) {
      val sb                         = new StringBuilder
      val autoCommittedObjectsByType = autoCommittedObjects.groupBy(_.getType)
      autoCommittedObjectsByType.foreach {
        case (entityType, objects) =>
          sb ++= "- " + entityType + ": " + objects.size + " object(s).\n"
          component.core.deleteWithoutEvents(sudoContext, objects.asJava, true)
      }
      if (sb.toString().nonEmpty) {
        logger.warn {
          "Some autocommitted objects still existed on logout for session '" + getUserName + "'.\n" +
            "Autocommitted objects are newly created objects which were not yet committed, " +
            "but are inserted into the database because an associated object was committed.\n" +
            "Autocommitted objects should explicitly have been committed, please check your " +
            "model and apply the necessary changes. The autocommitted " +
            "objects have been deleted from the database to prevent database corruption." +
            "Number of autocommitted objects per type which still existed for this session:\n" + sb.toString
        }
      }
    }
  }

  def isAnonymous: Boolean = this.user.isAnonymous

  override def isLongLived: Boolean = this.longLived

  /**
   * The flag is changed in memory and in the session object. It takes effect on the next call to
   * timeout.
   */
  def setLongLived(value: Boolean): Unit = {
    this.longLived = value
    this.sessionObject.setValue(createSudoContext(), "LongLived", value)
  }

  /**
   * Returns the timeout in milliseconds: the long-lived timeout from the runtime configuration, or
   * the normal session timeout.
   */
  def timeout: Long = {
    if (this.longLived)
      component.runtimeConfiguration.longLivedSessionTimeout.toMillis
    else
      component.configuration.getSessionTimeout
  }

  /**
   * With a timeout of 1,800,000 ms and a currentTime of 10,000,000, the deadline is 8,200,000. A
   * lastActive of 8,000,000 has expired. Because the test is strictly less-than, a lastActive
   * exactly at the deadline has not.
   */
  def expired(currentTime: Long): Boolean = {
    val expirationDeadline: Long = currentTime - timeout
    getLastActive.getTime < expirationDeadline
  }

  def lastActionExecution: Option[Date] = {
    sessionObject.getTyped(createSudoContext(), "LastActionExecution")
  }

  /**
   * The given user is assigned first and then replaced by the copy re-retrieved in newUser. The
   * time zone is set only when the user has one. The sudo context is returned so the caller can
   * reuse it, for example in createSessionObject.
   */
  protected def initUser(component: LocalComponent, user: User): IContext = {
    require(user != null, "Creating user session with 'null' user.")
    val sudoContext: IContext = createSudoContext
    this.user = user
    this.user = newUser(component, user, sudoContext)
    Option(user.getTimeZoneObject) foreach (setTimeZone)
    sudoContext
  }

  /**
   * This reads this.user.getId, so initUser must have run first.
   */
  protected def createSessionObject(sudoContext: IContext): Unit = {
    this.sessionObject = core.instantiate(sudoContext, "System.Session")
    sessionObject.setValue(sudoContext, "SessionId", id.toString)
    sessionObject.setValue(sudoContext, "CSRFToken", csrfToken)
    sessionObject.setValue(sudoContext, "ReadOnlyHashKey", readOnlyHashKey)
    sessionObject.setValue(sudoContext, "LongLived", this.longLived)
    sessionObject.setValue(sudoContext, "System.Session_User", this.user.getId)
    sessionObject.setValue(sudoContext, "LastActive", new Date)
  }

  /**
   * Re-retrieves the user's object by id, so the session holds its own fresh copy.
   */
  protected[session] def newUser(component: LocalComponent, user: User, sudoContext: IContext): User =
    new User(component, sudoContext, core.retrieveId(sudoContext, user.getId))

  /**
   * The license check runs first, so if it throws, neither the field nor the stored association
   * changes.
   */
  private[session] def associateWithUser(user: User): Unit = {
    component.licenseUtil.checkSession(user)
    setUser(user)
    this.sessionObject.setValue(createSudoContext, "System.Session_User", user.getId)
  }

  private[session] def setUser(user: User): Unit =
    this.user = user

  /**
   * An anonymous user's object is deleted in a separate system session, which Using closes
   * afterwards.
   */
  private[session] def deleteFromStorage(sudoContext: IContext, queryTimeout: Int): Unit = {
    // when anonymous, also delete user from storage
    if (isAnonymous) {
      Using.using(new SystemSession(component)) { systemSession =>
        core.delete(systemSession.createContext, queryTimeout, user.getDravivoObject)
      }
    }
    // The session object is deleted only when it is not merely instantiated. A failed delete is
    // retried once with a freshly retrieved object, and a second failure propagates.
    if (sessionObject.getState != IDravivoObject.ObjectState.INSTANTIATED) {
      Try(core.delete(sudoContext, sessionObject)).getOrElse {
        // If the delete failed, retry once with a freshly retrieved session object
        val freshSessionObject = core.retrieveId(sudoContext, sessionObject.getId)
        core.delete(sudoContext, freshSessionObject)
      }
    }
    // delete the user's file documents that are marked to be deleted after download
    deleteOneDownloadFileDocuments(sudoContext)
  }

  /**
   * Any failure is logged as a warning and not rethrown, so the rest of logout still completes.
   */
  private def deleteOneDownloadFileDocuments(sudoContext: IContext): Unit = {
    val t = Try {
      val query =
        "//System.FileDocument" + "[System.owner=" + this.user.getDravivoObject.getId.toLong + " and DeleteAfterDownload=true()]"
      val fileDocuments: util.List[IDravivoObject] = component.core.retrieveXPathQuery(sudoContext, query)
      component.core.delete(sudoContext, fileDocuments)
    }
    t match {
      case Failure(e) =>
        logger.warn("Cannot remove file documents on logout which had to be removed after downloading them.", e)
      case _ =>
    }
  }

  /**
   * A new random id is written to the session object as well.
   */
  private[session] def regenerateId(): Unit = {
    this.id = UUID.randomUUID
    sessionObject.setValue(createSudoContext(), "SessionId", id.toString)
  }

}
