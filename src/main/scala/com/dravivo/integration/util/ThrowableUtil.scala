/*
 * Adds a check that walks a throwable's getCause chain for a given type, matching each link
 * through the ClassTag.
 */
package com.dravivo.integration.util

import scala.annotation.tailrec
import scala.reflect.ClassTag

object ThrowableUtil {

  implicit class RichThrowable(val throwable: Throwable) extends AnyVal {

    /** Whether the throwable or one of its causes is a T. */
    def isCausedBy[T <: Throwable](implicit tag: ClassTag[T]): Boolean = {
      @tailrec
      def loop(current: Throwable, seen: Set[Throwable]): Boolean = current match {
        case null => false
        // A cause chain that loops back on itself ends here as false instead of recursing forever.
        case _ if seen.contains(current) => false
        case tag(_) => true
        case _ => loop(current.getCause, seen + current)
      }
      loop(throwable, Set.empty)
    }
  }
}
