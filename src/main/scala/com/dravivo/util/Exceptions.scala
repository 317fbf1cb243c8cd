package com.dravivo.util

/** Looks through the causes of an exception. */
object Exceptions {

  /** The first of the throwable and its causes (outermost first) that is a T, or null when none is. */
  def findException[T <: Throwable](throwable: Throwable, exceptionClass: Class[T]): T =
    Iterator.iterate(throwable)(_.getCause).takeWhile(_ != null).take(100)
      .find(exceptionClass.isInstance).map(exceptionClass.cast).getOrElse(null.asInstanceOf[T])
}
