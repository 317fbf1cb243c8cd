package com.dravivo.datastorage.oqltree

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

/**
 * Thrown when a query tree can't be built or analyzed (unknown names, unsupported constructs).
 */
class AnalysisException(message: String, cause: Throwable = null)
  extends DravivoDataStorageRuntimeException(message, cause)
