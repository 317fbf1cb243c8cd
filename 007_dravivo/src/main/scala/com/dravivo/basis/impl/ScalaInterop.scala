/*
 * Wraps Java functional interfaces as Scala functions that call the wrapped object each time they
 * run.
 */
package com.dravivo.basis.impl

import java.util.function.{Consumer, Function, Supplier}

// Helpers for interop between Java and Scala
object ScalaInterop {

  /**
   * Gives a function that ignores the call and returns Unit.
   */
  def asNoopFunction0(): Function0[Unit] = () => ()

  def asFunction0[R](javaF: Runnable): Function0[Unit] = () => javaF.run()

  def asFunction0[R](javaF: Supplier[R]): Function0[R] = () => javaF.get()

  def asFunction1[I](javaF: Consumer[I]): Function1[I, Unit] = in0 => javaF.accept(in0)

  def asFunction1[I, R](javaF: Function[I, R]): Function1[I, R] = in0 => javaF.apply(in0)

}
