package com.dravivo.connectionbus.connections.jdbc.rendering

/**
 * Raised by the OQL renderers when a query tree holds something they cannot turn into SQL. It is
 * unchecked: the renderers declare it where they can raise it, but callers such as
 * render(SelectColumn) pass it on without declaring it.
 */
class InvalidQueryException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
