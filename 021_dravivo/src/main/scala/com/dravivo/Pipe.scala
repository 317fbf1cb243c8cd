/*
 * Applies a function to a value by delegating to FunctionApplier.apply.
 */
package com.dravivo

object Pipe {
  def pipe[A, B](value: A, function: A => B): B =
    FunctionApplier.apply(value, function)
}
