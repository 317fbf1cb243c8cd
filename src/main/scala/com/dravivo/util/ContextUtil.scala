package com.dravivo.util

import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.{Failure, Success, Try}

/** Helpers on contexts. */
object ContextUtil {

  implicit class RichContext(val context: IContext) extends AnyVal {

    /**
     * Runs the body in a transaction of the context: committed when the body gives a Success, rolled back when it
     * gives a Failure or throws. A failing commit is the result.
     */
    def withTransaction[T](body: => Try[T]): Try[T] = {
      context.startTransaction()
      Try(body).flatten match {
        case success: Success[T] => Try(context.endTransaction()).flatMap(_ => success)
        case failure: Failure[T] =>
          Try(context.rollbackTransAction())
          failure
      }
    }
  }
}
