package com.dravivo.connectionbus.modelsynchronization.analysis

/**
 * Sort direction of an index column. In the system tables it is stored as a boolean
 * (true = DESC); its name ("ASC"/"DESC") is also used in generated index names.
 */
sealed abstract class SortDirection(name: String) {
  override def toString: String = name
}

object SortDirection {
  val ASC: SortDirection = new SortDirection("ASC") {}
  val DESC: SortDirection = new SortDirection("DESC") {}
}
