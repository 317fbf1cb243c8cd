package com.dravivo.systemwideinterfaces.connectionbus.data

import java.util

/**
 * The rows a retrieval returned, with their schema. Iterating gives the rows in order.
 */
trait IDataTable extends java.lang.Iterable[IDataRow] {

  def getSchema(): IDataTableSchema

  def getRowCount(): Int

  def getRows(): util.List[_ <: IDataRow]

  /**
   * The number of rows the query matches when paging is ignored, when it was asked for.
   */
  def getTotalRowCount(): Long
}
