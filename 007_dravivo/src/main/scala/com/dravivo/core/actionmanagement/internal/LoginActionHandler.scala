/*
 * Runs a login action, yielding the resulting session and user name.
 */
package com.dravivo.core.actionmanagement.internal

import com.dravivo.systemwideinterfaces.core.ISession

trait LoginActionHandler {
  @throws[Exception]
  def executeAction(): ISession

  def getUserName(): String
}
