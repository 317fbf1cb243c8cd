package com.dravivo.integration.util

import scala.util.control.NonFatal

/**
 * Runs a function on a resource and closes the resource afterwards, also when the function throws.
 * A resource is an AutoCloseable, a value that holds a stream (see DravivoValueUtil.close), or an
 * Option or collection of these; anything else needs no closing.
 */
object AutoCloseableUtil {

  def using[A, B](resource: A)(f: A => B): B = {
    var failure: Throwable = null
    try f(resource)
    catch {
      case t: Throwable =>
        failure = t
        throw t
    } finally {
      try close(resource)
      catch {
        // A failing close does not hide the failure of the function.
        case NonFatal(e) if failure != null => failure.addSuppressed(e)
      }
    }
  }

  private[util] def close(resource: Any): Unit = resource match {
    case null => ()
    case closeable: AutoCloseable => closeable.close()
    case option: Option[_] => option.foreach(close)
    case iterable: Iterable[_] => iterable.foreach(close)
    case other => DravivoValueUtil.close(other)
  }
}
