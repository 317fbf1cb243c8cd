package com.dravivo.systemwideinterfaces.core.meta

import java.util
import java.util.UUID

/** An index defined on an entity of the domain model: its attributes, in order, each ascending. */
trait IMetaObjectIndex {

  def getModelGUID(): UUID

  def getAttributes(): util.List[_ <: IMetaPrimitive]
}
