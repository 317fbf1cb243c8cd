package com.dravivo.basis.objectmanagement

import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

/** Knows the entities of the domain model and makes objects of them. Implemented by the runtime. */
trait SchemeManager {
  /** The object whose members hold the values of a retrieved data row. */
  def getInstance(context: IContext, row: DataRow): IDravivoObject

  /** A new object of the entity with the given id and the entity's default values (the core's instantiate). */
  def createInstance(context: IContext, objectType: String, id: IDravivoIdentifier): IDravivoObject

  /** An empty object of the entity, without id or values, to be filled from a serialized form. */
  def getInstance(context: IContext, objectType: String): IDravivoObject
}
