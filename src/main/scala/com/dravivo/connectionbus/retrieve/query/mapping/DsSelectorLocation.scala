package com.dravivo.connectionbus.retrieve.query.mapping

import java.util

import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumnInfo, SelectorLocation}

/**
 * A selector location after mapping to the data store: "table.column" (or "alias.column"), with the
 * column name the result row uses, the object it belongs to and whether it is the object's own id
 * (primary key) or the id of an associated object (foreign key). Setters return this for chaining.
 */
class DsSelectorLocation(name: String, alias: String) extends SelectorLocation(name, alias) {
  private var primaryKey: Boolean = false
  private var foreignKey: Boolean = false
  private var columnName: String = _
  private var metaObjectName: String = _

  def this(name: String) = this(name, null)

  def isPrimaryKey(): Boolean = primaryKey

  def setPrimaryKey(primaryKey: Boolean): DsSelectorLocation = {
    this.primaryKey = primaryKey
    this
  }

  def isForeignKey(): Boolean = foreignKey

  def setForeignKey(foreignKey: Boolean): DsSelectorLocation = {
    this.foreignKey = foreignKey
    this
  }

  /**
   * The name set with setColumnName; otherwise a two-part location joined with a dot ("p.name"),
   * else its last part.
   */
  def getColumnName(): String =
    if (columnName != null) columnName
    else if (size() == 2) get(0) + "." + get(1)
    else getLastElement

  def setColumnName(columnName: String): DsSelectorLocation = {
    this.columnName = columnName
    this
  }

  def getMetaObjectName(): String = metaObjectName

  def setMetaObjectName(metaObjectName: String): DsSelectorLocation = {
    this.metaObjectName = metaObjectName
    this
  }

  override def setAlias(alias: String): DsSelectorLocation = {
    super.setAlias(alias)
    this
  }

  override def setSecurityColumnNames(securityColumnNames: util.Set[SelectColumnInfo]): DsSelectorLocation = {
    super.setSecurityColumnNames(securityColumnNames)
    this
  }

  override def setSecurityColumnNames(securityColumnNames: SelectColumnInfo*): DsSelectorLocation = {
    super.setSecurityColumnNames(securityColumnNames: _*)
    this
  }

  override def clone(): DsSelectorLocation = super.clone().asInstanceOf[DsSelectorLocation]
}
