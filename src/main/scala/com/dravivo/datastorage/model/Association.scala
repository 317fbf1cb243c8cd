package com.dravivo.datastorage.model

/** Kinds of associations as they are defined in the model. */
object Association {

  /**
   * How many objects an association connects on each side, read from the defined left side (the
   * child) to the defined right side (the owner).
   */
  sealed trait Cardinality

  /** One object on each side. */
  case object OneToOne extends Cardinality
  type OneToOne = OneToOne.type

  /** One child object to many owner objects (a reference). */
  case object OneToMany extends Cardinality
  type OneToMany = OneToMany.type

  /** Many objects on both sides (a reference set). */
  case object ManyToMany extends Cardinality
  type ManyToMany = ManyToMany.type
}
