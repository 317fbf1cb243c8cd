/*
 * Gives a data table's name and columns, each column's schema found by position or by name.
 */
package com.dravivo.systemwideinterfaces.connectionbus.data

import java.util

/**
 * The columns of a data table.
 */
trait IDataTableSchema {

  def getName(): String

  def hasColumn(columnName: String): Boolean

  def getColumnCount(): Int

  /**
   * The position that getColumnSchema(columnIndex) takes for this name.
   */
  def getColumnIndex(columnName: String): Int

  def getColumnSchema(columnIndex: Int): IDataColumnSchema

  def getColumnSchema(columnName: String): IDataColumnSchema

  def getColumnSchemas(): util.List[_ <: IDataColumnSchema]
}
