package com.dravivo.basis.session

import java.util

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IUser}

import scala.jdk.CollectionConverters._

/**
 * The user of a user session, read from its System.User object in the given context.
 */
class User(component: LocalComponent, context: IContext, userObject: IDravivoObject) extends IUser {

  require(userObject != null, "Creating a user without a System.User object.")

  private val name: String = userObject.getValue[String](context, "Name")

  override def getName(): String = name

  def getId: IDravivoIdentifier = userObject.getId

  def getDravivoObject: IDravivoObject = userObject

  /** The names of the user's roles (System.UserRoles). */
  def getUserRoleNames: util.Set[String] =
    roleNames("//System.UserRole[System.UserRoles = " + getId.toLong + "]")

  /** The names of the roles the user's roles may grant (System.grantableRoles). */
  def getGrantableRoleNames: util.Set[String] =
    roleNames("//System.UserRole[System.grantableRoles/System.UserRole/System.UserRoles = " + getId.toLong + "]")

  private def roleNames(xpath: String): util.Set[String] = {
    val sudoContext = context.createSudoClone()
    new util.HashSet[String](component.core.retrieveXPathQuery(sudoContext, xpath).asScala
      .map(role => role.getValue[String](sudoContext, "Name")).asJava)
  }

  /** Whether the user may call published web services (WebServiceUser); an empty value counts as false. */
  def isWebserviceUser: Boolean = flag("WebServiceUser", default = false)

  /** Whether the user is blocked (Blocked); an empty value or a model without it counts as false. */
  def isBlocked: Boolean = flag("Blocked", default = false)

  /** Whether the user is active (Active); an empty value or a model without it counts as true. */
  def isActive: Boolean = flag("Active", default = true)

  private def flag(name: String, default: Boolean): Boolean =
    if (!userObject.hasMember(name)) default
    else Option(userObject.getValue[java.lang.Boolean](context, name)).map(_.booleanValue).getOrElse(default)

  /** Whether the user is an anonymous user (IsAnonymous); an empty value or a model without it counts as false. */
  def isAnonymous: Boolean = flag("IsAnonymous", default = false)

  /** The System.TimeZone object of the user (System.User_TimeZone), or null if none is set. */
  def getTimeZoneObject: IDravivoObject =
    component.core.retrieveXPathQuery(context.createSudoClone(), "//System.TimeZone[System.User_TimeZone = " + getId.toLong + "]")
      .asScala.headOption.orNull
}
