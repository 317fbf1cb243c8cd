/*
 * Runtime exception for query handling failures, whose cause is null when none is given.
 */
package com.dravivo.datastorage.handler

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

class QueryHandlingException(val message: String, e: Exception = None.orNull)
	extends DravivoDataStorageRuntimeException(message, e)
