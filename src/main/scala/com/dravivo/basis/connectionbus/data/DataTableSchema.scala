package com.dravivo.basis.connectionbus.data

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema

/**
 * The columns of a connection bus data table.
 */
trait DataTableSchema extends IDataTableSchema {

  override def getColumnSchema(columnIndex: Int): DataColumnSchema

  override def getColumnSchema(columnName: String): DataColumnSchema
}
