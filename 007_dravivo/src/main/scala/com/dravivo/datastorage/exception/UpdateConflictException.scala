/*
 * Wraps a Throwable as the cause of a data-storage runtime exception.
 */
package com.dravivo.datastorage.exception

case class UpdateConflictException(cause: Throwable) extends DravivoDataStorageRuntimeException(cause = cause)
