package com.dravivo.integration.webservices.publish

import com.dravivo.basis.action.user.LoginActionHandlerImpl
import com.dravivo.basis.session.Session
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Success, Try}

/**
 * The context a published web service operation runs in: with credentials, a session of the user
 * (signed in through the runtime's login, so the licence's session check applies), ended by close();
 * without (a service that allows anonymous calls), a system context.
 */
class WebServiceOperationCallContextImpl(credentials: Option[(String, String)])(integration: InternalIntegration) {

  def this(userName: String, password: String)(integration: InternalIntegration) = this(Some((userName, password)))(integration)

  def this()(integration: InternalIntegration) = this(None)(integration)

  @volatile private var loggedIn = false

  lazy val session: Option[Session] = credentials.map { case (userName, password) =>
    Try(new LoginActionHandlerImpl(integration.component, Map("username" -> userName, "password" -> password)).executeAction()) match {
      case Success(session: Session) => loggedIn = true; session
      case Success(other) => throw new WebserviceException("Server", s"The login of '$userName' gave no user session.")
      case Failure(e) => throw new WebserviceException("Client", s"Failed to authenticate user '$userName'.", e)
    }
  }

  lazy val context: IContext = session.map(_.createContext()).getOrElse(integration.core.createSystemContext())

  def userName: Option[String] = credentials.map(_._1)

  /** Ends the session made for the call, if any. */
  def close(): Unit = if (loggedIn) session.foreach(integration.core.logout)
}
