/*
 * Signals a unique-constraint violation, optionally with details naming an object id, an object
 * name and a list of member names.
 */
package com.dravivo
package datastorage
package exception

final case class UniqueConstraintViolationException(message: String,
                                                    details: Option[UniqueConstraintViolationDetails] = None)
  extends DravivoDataStorageRuntimeException(message)

final case class UniqueConstraintViolationDetails(objectId: Long, objectName: String, memberNames: List[String])
