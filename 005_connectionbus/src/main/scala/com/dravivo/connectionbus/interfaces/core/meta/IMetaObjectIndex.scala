/*
 * Describes a meta-object index by its model GUID and its attributes.
 */
package com.dravivo.connectionbus.interfaces.core.meta

import java.util

import java.util.UUID

trait IMetaObjectIndex {
  def getModelGUID: UUID
  def getAttributes: util.List[IMetaPrimitive]
}
