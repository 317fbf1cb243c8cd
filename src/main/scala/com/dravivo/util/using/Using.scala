package com.dravivo.util.using

/**
 * Runs a block with a resource and closes the resource afterwards, also when the block throws.
 */
object Using {

  def using[A <: AutoCloseable, B](resource: A)(block: A => B): B =
    try block(resource)
    finally if (resource != null) resource.close()
}
