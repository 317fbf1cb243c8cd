package com.dravivo.basis.connectionbus

import java.util.concurrent.Future

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * Told when a statement enters and leaves the database. logEnterDatabase returns a handle (may be
 * null) that is given back to logExitDatabase for the same statement.
 */
trait DatabaseProfiler {
  def logEnterDatabase(context: IContext, query: String): Future[Object]
  def logExitDatabase(context: IContext, profileFuture: Future[Object]): Unit
}
