package com.dravivo.datastorage.model

/** What happens to associated objects when an object of an association's owner is deleted. */
sealed trait DeleteBehavior

object DeleteBehavior {

  /** The associated objects are kept; only the association is removed. */
  case object Keep extends DeleteBehavior

  /** The associated objects are deleted along with the object. */
  case object Delete extends DeleteBehavior

  /** The object may only be deleted when it has no associated objects. */
  case object Prevent extends DeleteBehavior
}
