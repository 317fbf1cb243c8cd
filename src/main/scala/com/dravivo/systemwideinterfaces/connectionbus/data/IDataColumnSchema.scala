package com.dravivo.systemwideinterfaces.connectionbus.data

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

/**
 * One column of a data table: its name, its position in the row, and the attribute it holds,
 * if any.
 */
trait IDataColumnSchema {

  def getName(): String

  def getIndex(): Int

  def isPrimaryKey(): Boolean

  /**
   * The attribute the column holds; null for columns that hold no attribute.
   */
  def getMetaPrimitive(): IMetaPrimitive
}
