package com.dravivo.datastorage.model

/** Parts of an index defined in the model. */
object Index {

  /** The sort direction of a member of an index. */
  sealed trait Direction

  case object Ascending extends Direction

  case object Descending extends Direction
}
