package com.dravivo.basis.connectionbus.data

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema

/**
 * One column of a connection bus data table.
 */
trait DataColumnSchema extends IDataColumnSchema
