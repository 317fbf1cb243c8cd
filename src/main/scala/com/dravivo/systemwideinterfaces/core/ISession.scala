package com.dravivo.systemwideinterfaces.core

import java.util
import java.util.{TimeZone, UUID}

/**
 * The session of a user (or of the system) that contexts belong to.
 */
trait ISession {

  /**
   * The id of the session.
   */
  def getId(): UUID

  def getUserName(): String

  def getUser(context: IContext): IUser

  def getUserRolesNames(): util.Set[String]

  /**
   * The time zone of the user; null when none is known.
   */
  def getTimeZone(): TimeZone

  def isSystemSession(): Boolean
}
