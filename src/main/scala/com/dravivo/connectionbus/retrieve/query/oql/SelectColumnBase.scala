package com.dravivo.connectionbus.retrieve.query.oql

/**
 * Base of the select columns that are not locations: keeps the sort-column flag. clone is the
 * field-by-field copy of Object.clone; subclasses narrow it and copy what they must deepen.
 */
abstract class SelectColumnBase extends SelectColumn {
  private var sortColumn: Boolean = false

  override def isSortColumn(): Boolean = sortColumn

  override def setSortColumn(sortColumn: Boolean): Unit = this.sortColumn = sortColumn

  override def clone(): SelectColumn = super.clone().asInstanceOf[SelectColumn]
}
