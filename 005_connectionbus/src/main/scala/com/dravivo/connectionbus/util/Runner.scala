/*
 * Runs a block with the thread's context class loader set to a given class's loader, then restores
 * the previous loader.
 */
package com.dravivo.connectionbus.util

object Runner {
  def runWithOwnClassLoader[A](f: => A): A = {
    runWithClassLoader(getClass)(f)
  }

  def runWithClassLoader[A](classLoaderClass: Class[_])(f: => A): A = {
    val currentThread = Thread.currentThread
    val currentClassLoader = currentThread.getContextClassLoader
    currentThread.setContextClassLoader(classLoaderClass.getClassLoader)

    try {
      f
    } finally {
      // Restored in finally, so an exception from f still puts the caller's loader back.
      currentThread.setContextClassLoader(currentClassLoader)
    }
  }
}
