/*
 * Data-storage runtime exception with a message and a cause that defaults to null.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

class RemoteSourceRetrievalException(message: String, cause: Throwable = None.orNull) extends DravivoDataStorageRuntimeException(message, cause)
