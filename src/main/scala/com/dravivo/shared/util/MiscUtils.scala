package com.dravivo.shared.util

import scala.reflect.ClassTag

object MiscUtils {

  /** Matching as an expression: `value whenMatch { case ... => r }` and `value ifMatch { case ... => }`. */
  implicit class MatchEx[T](val value: T) extends AnyVal {
    /** Some(result) of the first case that matches value, None when none does. */
    def whenMatch[R](pf: PartialFunction[T, R]): Option[R] = pf.lift(value)

    /** Whether one of the cases matches value (its body is run). */
    def ifMatch(pf: PartialFunction[T, Unit]): Boolean = pf.lift(value).isDefined
  }

  implicit class AnyValueOps[T](val value: T) extends AnyVal {
    /** Some(value) when value is an A (not null), else None. */
    def asOptionOf[A](implicit tag: ClassTag[A]): Option[A] = value match {
      case a: A => Some(a)
      case _ => None
    }
  }
}
