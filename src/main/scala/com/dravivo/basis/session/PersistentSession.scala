package com.dravivo.basis.session

import java.security.SecureRandom
import java.util.{Base64, Collections, UUID}

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * A user session that is stored as a System.Session object, so that it outlives a restart and is
 * seen by every node of a cluster.
 */
class PersistentSession private (component: LocalComponent, initialId: UUID, csrfToken: String,
                                 readOnlyHashKey: String, longLived: Boolean)
  extends UserSession(component, initialId, csrfToken, readOnlyHashKey, longLived) {

  /** A new session of the user, stored at once. */
  def this(component: LocalComponent, user: User) = {
    this(component, UUID.randomUUID, PersistentSession.newToken(), PersistentSession.newToken(), false)
    val sudoContext = initUser(component, user)
    createSessionObject(sudoContext)
    core.commit(sudoContext, Collections.singletonList(sessionObject))
  }

  /** The session a stored System.Session object describes. */
  def this(component: LocalComponent, sessionObject: IDravivoObject) = {
    this(component,
      UUID.fromString(PersistentSession.value[String](component, sessionObject, "SessionId")),
      PersistentSession.value[String](component, sessionObject, "CSRFToken"),
      PersistentSession.value[String](component, sessionObject, "ReadOnlyHashKey"),
      Option(PersistentSession.value[java.lang.Boolean](component, sessionObject, "LongLived")).exists(_.booleanValue))
    this.sessionObject = sessionObject
    val sudoContext = createSudoContext()
    Option(sessionObject.getValue[IDravivoIdentifier](sudoContext, "System.Session_User"))
      .flatMap(userId => Option(core.retrieveId(sudoContext, userId)))
      .foreach(userObject => setUser(new User(component, sudoContext, userObject)))
  }
}

object PersistentSession {

  private val random = new SecureRandom()

  /** A random token (CSRF token, read-only hash key): 32 random bytes, URL-safe Base64. */
  private def newToken(): String = {
    val bytes = new Array[Byte](32)
    random.nextBytes(bytes)
    Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
  }

  private def value[T](component: LocalComponent, sessionObject: IDravivoObject, member: String): T =
    sessionObject.getValue[T](component.createSystemContext(), member)
}
