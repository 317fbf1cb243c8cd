/*
 * Runs a function on a resource and closes the resource afterwards unless it is null.
 */
package com.dravivo.connectionbus.util

object Using {
  def using[A <: AutoCloseable, B] (resource: A)(f: A => B): B = {
     try { f(resource) }
     finally {
       if (resource != null) resource.close()
     }
  }
}
