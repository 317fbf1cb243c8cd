package com.dravivo.datastorage.exception

/**
 * Thrown when an object is changed or deleted while someone else modified it after it was read
 * (optimistic locking).
 */
class ConcurrentModificationException(message: String, cause: Throwable = null)
  extends DravivoDataStorageRuntimeException(message, cause)
