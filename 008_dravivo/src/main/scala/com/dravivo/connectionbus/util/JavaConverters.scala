package com.dravivo.connectionbus.util

import java.util.function.{Function => JavaFunction}
import java.util.function.{Supplier => JavaSupplier}

/**
  * Useful implicit conversions.
  * Not to be confused with `scala.jdk.CollectionConverters`.
  */
object JavaConverters {

  /**
    * Converts a scala function of arity 1 to a Java function.
    */
  implicit def toJavaFunction[A, B](f: (A => B)) = new JavaFunction[A, B] {
    override def apply(a: A): B = f(a)
  }

  /**
    * Converts a scala unit function to a Java supplier.
    */
  implicit def toJavaSupplier[A](f: => A) = new JavaSupplier[A] {
    // f is by-name, so it is re-evaluated on every get call, not once at conversion.
    override def get: A = f
  }

}
