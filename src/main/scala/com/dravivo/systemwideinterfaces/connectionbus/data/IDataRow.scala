package com.dravivo.systemwideinterfaces.connectionbus.data

import com.dravivo.systemwideinterfaces.core.IContext

/**
 * One row of a data table. The getValue methods check the read access of the context's user
 * (a sudo context reads everything).
 */
trait IDataRow {

  def getSchema(): IDataTableSchema

  def getDataTable(): IDataTable

  def getColumnIndex(columnName: String): Int

  def hasColumn(columnName: String): Boolean

  def hasReadAccess(columnIndex: Int): Boolean

  def hasWriteAccess(columnIndex: Int): Boolean

  def getValue[A](context: IContext, dataColumnSchema: IDataColumnSchema): A

  def getValue[A](context: IContext, columnName: String): A

  def getValue[A](context: IContext, columnIndex: Int): A

  def getPrimaryKeyValue[A]: A

  /**
   * The name of the most specific entity the row belongs to.
   */
  def getSpecificTableName(): String

  def isAggregateRow(): Boolean
}
