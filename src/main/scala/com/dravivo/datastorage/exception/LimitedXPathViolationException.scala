package com.dravivo.datastorage.exception

/**
 * Thrown when a query given as limited XPath uses a construct the limited form does not allow.
 */
class LimitedXPathViolationException(message: String)
  extends DravivoDataStorageRuntimeException(message)
