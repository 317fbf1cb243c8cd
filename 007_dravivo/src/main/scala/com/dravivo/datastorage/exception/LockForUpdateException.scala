/*
 * Wraps any Throwable in a storage runtime exception by passing it to the parent's named cause
 * parameter.
 */
package com.dravivo.datastorage.exception

/**
 * Being a case class, two instances are equal when their wrapped causes are equal.
 */
case class LockForUpdateException(cause: Throwable) extends DravivoDataStorageRuntimeException(cause = cause)
