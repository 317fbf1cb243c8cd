/*
 * Authenticates an incoming SOAP call from its Authentication header block and passes a call
 * context to a callback. withAuthentication takes the header block, validateAuthentication checks
 * its Username and Password attributes, and the result gives a context with credentials, an
 * anonymous context, or a Client fault when the service disallows anonymous access.
 * WebServiceUserValidator separately turns away users not marked as webservice users before
 * deferring to BaseUserValidator.
 */
package com.dravivo.integration.webservices.publish.handling

import com.dravivo.basis.session.BaseUserValidator
import com.dravivo.basis.session.User
import com.dravivo.basis.session.UserValidator
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.webservices.publish.WebServiceOperationCallContextImpl
import org.apache.axiom.soap.SOAPHeader
import org.apache.axiom.soap.SOAPHeaderBlock
import org.apache.axis2.AxisFault

import scala.util.{Failure, Success, Try}

object WebServiceUserValidator extends UserValidator {
  override def validate(user: User): Either[String, Unit] = {
    if (!user.isWebserviceUser) {
      Left(s"webservice login attempt for normal user '${user.getName}'")
    } else {
      BaseUserValidator.validate(user)
    }
  }
}

class WebServiceCallHeaderProcessor(integration: InternalIntegration) {

  import integration.XmlNamespaces.MX_SOAP_HEADER_NAMESPACE

  def withAuthentication(
      service: ModelVersionedService,
      maybeSoapHeader: Option[SOAPHeader],
      callback: WebServiceOperationCallContextImpl => Unit): Unit = {
    val authenticationData =
      maybeSoapHeader
        .map(_.getChildrenWithName(new javax.xml.namespace.QName(MX_SOAP_HEADER_NAMESPACE, "Authentication")))
        .collect { case soapHeaders if soapHeaders.hasNext =>
          // Only the first Authentication block in the header namespace is used. A missing header
          // or a header without such a block yields None.
          soapHeaders.next.asInstanceOf[SOAPHeaderBlock]
        }
        .flatMap(authenticationData => validateAuthentication(authenticationData, service) match {
          case Right(values) =>
            Some(values)
          // Failed validation throws when anonymous access is off. Otherwise the result is None,
          // so the call continues as a guest.
          case Left(ex) =>
            // wrong username or password
            // if the service allows visiting as guest anyway, we will just pass on
            // otherwise, throw exception
            if (!service.allowAnonymous) {
              throw new WebserviceException(
                "Client",
                s"Authentication is required for web service '${service.serviceName}'. Failed to authenticate given user. (ERR: ${ex.getMessage})")
            }
            None
        })
    // None here means either no credentials were sent or validation failed on a service allowing
    // anonymous access; the latter never throws here.
    if (authenticationData.isEmpty) {
      if (!service.allowAnonymous) {
        throw new WebserviceException(
          "Client",
          s"Authentication is required for web service '${service.serviceName}'")
      }
    }

    val context = authenticationData match {
      case Some((username, password)) =>
        new WebServiceOperationCallContextImpl(username, password)(integration)
      case _ =>
        new WebServiceOperationCallContextImpl()(integration)
    }
    callback(context)
  }

  private def validateAuthentication(authenticationData: SOAPHeaderBlock, service: ModelVersionedService) = {
    import integration.enrichedContext

    val usernameData = Option(authenticationData.getAttribute(new javax.xml.namespace.QName("Username")))
    val passwordData = Option(authenticationData.getAttribute(new javax.xml.namespace.QName("Password")))
    // A present but empty Username is rejected before any lookup, while an absent Username becomes
    // "" and goes on to authentication.
    if (usernameData.exists(_.getAttributeValue.isEmpty)) {
      Left(new AxisFault(s"Authentication is required for web service '${service.serviceName}'."))
    } else {
      val username = usernameData.map(_.getAttributeValue).getOrElse("")
      val password = passwordData.map(_.getAttributeValue).getOrElse("")
      val maybeUser = integration.retrieveUser(username)
      // A user not found is passed as null, and any exception from authentication becomes Left,
      // leaving the fault-or-guest choice to withAuthentication.
      Try(Core.authenticate(enrichedContext, maybeUser.orNull, password)) match {
        case Success(_) =>
          // The two arguments are auto-tupled into a pair, which withAuthentication matches as
          // Some((username, password)).
          Right(username, password)
        case Failure(ex) =>
          Left(ex)
      }
    }
  }
}
