package com.dravivo.basis.connectionbus.data

import com.dravivo.datastorage.Row
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess

/**
 * One row of a connection bus data table; it is also a datastorage Row, so query-builder
 * callers read it by column index or name.
 */
trait DataRow extends IDataRow with Row {

  /**
   * The value of the column, read-access checked, in its query-builder form.
   */
  def apply(columnIndex: Int): AnyRef

  def apply(columnName: String): AnyRef

  /**
   * The name of the most specific entity the row belongs to.
   */
  def entityName: String

  override def getSchema(): DataTableSchema

  override def getDataTable(): DataTable

  /**
   * The access rules that applied to the row's object, when security was applied.
   */
  def getMetaObjectAccessList: Option[Seq[IMetaObjectAccess]]
}
