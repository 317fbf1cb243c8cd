package com.dravivo.datastorage.exception

/**
 * Base of the runtime exceptions the data storage throws. Both the message and the cause may be
 * left out (subclasses pass `cause = ...` alone).
 */
class DravivoDataStorageRuntimeException(message: String = null, cause: Throwable = null)
  extends RuntimeException(message, cause)
