package com.dravivo.systemwideinterfaces.core

/**
 * The user a session belongs to.
 */
trait IUser {

  def getName(): String
}
