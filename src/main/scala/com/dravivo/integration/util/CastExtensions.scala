package com.dravivo.integration.util

import scala.reflect.ClassTag

object CastExtensions {

  implicit class SafeCast(val value: Any) extends AnyVal {

    /** The value as a T, or None when it is null or no T. */
    def as[T](implicit tag: ClassTag[T]): Option[T] = value match {
      case tag(t) => Some(t)
      case _ => None
    }
  }
}
