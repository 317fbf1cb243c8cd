package com.dravivo.basis.connectionbus.data

import java.util

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable

/**
 * The rows a connection bus retrieval returned, with their schema.
 */
trait DataTable extends IDataTable {

  override def getSchema(): DataTableSchema

  override def getRows(): util.List[_ <: DataRow]
}
