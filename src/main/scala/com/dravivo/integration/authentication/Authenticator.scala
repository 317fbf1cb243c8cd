/*
 * Decides who a request to a published REST service runs as. Authenticator tries the configured
 * authentication types as lazy Eval steps. The steps share one memoized read of the request body,
 * so the input stream is read at most once whichever types run. Each type yields one case of the
 * sealed AuthenticationResult. UserRoles is a separate check of a session's user roles against
 * role names.
 */
package com.dravivo.integration.authentication

import java.nio.charset.StandardCharsets
import java.util.Base64

import cats.Eval
import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.LoginActionHandlerImpl
import com.dravivo.basis.session.{Session, SessionFactory, User}
import com.dravivo.basis.value.ObjectValue
import com.dravivo.core.licensing.LicenseException
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.integration.service.rest.microflowarguments.RestMicroflowArguments
import com.dravivo.integration.service.rest.{HttpResponse, RestMicroflowDefinition}
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.ISession

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/** The outcome of authenticating a request to a published REST service. */
sealed trait AuthenticationResult

/** The caller is the session's user (a new session, except for SESSION). */
final case class Authorized(authenticationType: ModelRestAuthenticationType, session: Session, httpResponse: Option[HttpMicroflowParameterBundle]) extends AuthenticationResult

/** The authentication microflow refused the caller and set the answer in its HttpResponse. */
final case class AuthenticationFailed(httpResponse: HttpResponse) extends AuthenticationResult

/**
 * The caller could not be identified. This covers no or malformed credentials, a wrong password,
 * no active session, or an authentication microflow that gave no user.
 */
final case class Unauthorized(message: String) extends AuthenticationResult

/** The licence allows no session for the user. */
final case class NeedPayment(message: String) extends AuthenticationResult

/**
 * Authentication could not be carried out, as opposed to refused. Causes include a missing
 * authentication microflow, a login without a user session, a failed session creation, or a failed
 * microflow.
 */
final case class Error(message: String) extends AuthenticationResult

/**
 * Authenticates a request with the service's authentication types, in their order: BASIC (user name
 * and password in the Authorization header, checked by the runtime's login), SESSION (the caller's
 * active session) and CUSTOM (the service's authentication microflow gives the System.User).
 */
class Authenticator(integration: InternalIntegration,
                    logger: ILogNode,
                    onContextCreated: Context => Unit,
                    allowedRoles: List[String],
                    authenticationTypes: List[ModelRestAuthenticationType],
                    activeSession: () => Option[ISession],
                    authenticationMicroflow: Option[RestMicroflowDefinition]) {

  /**
   * With an empty list of types the fold stays None, and the caller gets the generic Unauthorized.
   */
  def authenticate(request: IMxRuntimeRequest): AuthenticationResult = {
    // The bytes are read on the first .value and reused by every later type.
    val content = Eval.later(request.getInputStream.toByteArray).memoize
    // Mapping the iterator builds unevaluated steps, so no type runs until the fold asks for it.
    val results = authenticationTypes.iterator.map(t => Eval.later(authenticate(t, request, content)))
    // the first type that gives a user wins; otherwise the last type's answer counts
    results.foldLeft(Option.empty[AuthenticationResult]) {
      // Once an Authorized is held, next.value is never called, so later types do not run. For
      // example, a CUSTOM microflow listed after a successful BASIC is skipped.
      case (Some(authorized: Authorized), _) => Some(authorized)
      // Results other than Authorized overwrite each other. With [BASIC, SESSION], no header and
      // no session, the answer is "No active session."
      case (_, next) => Some(next.value)
    }.getOrElse(Unauthorized("Authentication failed."))
  }

  private def authenticate(authenticationType: ModelRestAuthenticationType, request: IMxRuntimeRequest, content: Eval[Array[Byte]]): AuthenticationResult =
    authenticationType match {
      case ModelRestAuthenticationType.BASIC => basic(request, content)
      case ModelRestAuthenticationType.SESSION =>
        activeSession() match {
          // System sessions are not accepted as callers. This result carries no parameter bundle,
          // unlike BASIC and CUSTOM.
          case Some(session: Session) if !session.isSystemSession() => Authorized(authenticationType, session, None)
          case _ => Unauthorized("No active session.")
        }
      case ModelRestAuthenticationType.CUSTOM => custom(request, content)
    }

  private def basic(request: IMxRuntimeRequest, content: Eval[Array[Byte]]): AuthenticationResult =
    // The "Basic " prefix matches case-insensitively, so "basic dXNlcjpwdw==" is accepted. Other
    // schemes such as Bearer count as no credentials.
    Option(request.getHeader("Authorization")).filter(_.regionMatches(true, 0, "Basic ", 0, 6)) match {
      case None => Unauthorized("Authentication failed: no user name and password given.")
      case Some(header) =>
        // Invalid Base64 becomes None. The split limit of 2 keeps later colons in the password, so
        // "u:p:q" gives user "u" and password "p:q". A value without a colon yields one element
        // and is reported as malformed.
        Try(new String(Base64.getDecoder.decode(header.substring(6).trim), StandardCharsets.UTF_8)).toOption.map(_.split(":", 2)) match {
          case Some(Array(userName, password)) =>
            // A LicenseException becomes NeedPayment. Any other login failure is logged only at
            // debug level and is reported as wrong credentials.
            Try(new LoginActionHandlerImpl(integration.component, Map("username" -> userName, "password" -> password)).executeAction()) match {
              case Success(session: Session) =>
                Authorized(ModelRestAuthenticationType.BASIC, session, Some(HttpMicroflowParameterBundle(content)))
              case Success(_) => Error("The login gave no user session.")
              case Failure(e: LicenseException) => NeedPayment(e.getMessage)
              case Failure(e) =>
                if (logger.isDebugEnabled) logger.debug(s"Login of '$userName' failed: ${e.getMessage}")
                Unauthorized("Authentication failed: wrong user name or password.")
            }
          case _ => Unauthorized("Authentication failed: the Authorization header is malformed.")
        }
    }

  private def custom(request: IMxRuntimeRequest, content: Eval[Array[Byte]]): AuthenticationResult =
    authenticationMicroflow match {
      case None => Error("The service has no authentication microflow.")
      case Some(definition) =>
        // The microflow runs in a fresh system context, which onContextCreated receives before the
        // arguments are built.
        val context = integration.core.createSystemContext()
        onContextCreated(context)
        val result = for {
          // A failure to build the arguments and a failure of the microflow both reach the Failure
          // case below, which logs at error level.
          arguments <- new RestMicroflowArguments(context, integration, logger)(definition, request, content, None, Map.empty).arguments
          value <- Try(integration.executeMicroflow(context, definition.microflowName, arguments, holdVariables = false))
        } yield value
        result match {
          // Only an object value counts as the user and becomes a new user session. Any other
          // result, including none, gives Unauthorized.
          case Success(Some(ObjectValue(userObject, _))) =>
            Try(SessionFactory.createUserSession(integration.component, new User(integration.component, context, userObject))) match {
              case Success(session) => Authorized(ModelRestAuthenticationType.CUSTOM, session, Some(HttpMicroflowParameterBundle(content)))
              case Failure(e: LicenseException) => NeedPayment(e.getMessage)
              case Failure(e) => Error(e.getMessage)
            }
          case Success(_) => Unauthorized("Authentication failed.")
          case Failure(e) =>
            logger.error(s"The authentication microflow '${definition.microflowName}' failed.", e)
            Error("An error occurred during authentication.")
        }
    }
}

/** Whether the user of a session has one of the roles (by name, or qualified with a module). */
class UserRoles(integration: InternalIntegration, roles: Iterable[String]) {

  /**
   * Names are cut to the part after the last dot, so "Sales.Manager" and "Manager" both match a
   * user role named "Manager".
   */
  private val names = roles.map(_.split('.').last).toSet

  /**
   * System sessions always pass. Otherwise at least one of the user's role names must be in the
   * set.
   */
  def isCurrentUserAllowed(session: ISession): Boolean =
    session.isSystemSession() || session.getUserRolesNames().asScala.exists(names.contains)
}
