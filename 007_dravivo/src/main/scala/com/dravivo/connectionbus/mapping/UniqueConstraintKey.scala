/*
 * Identifies a unique constraint by table and column names, with equality and hashing that agree
 * so it can serve as a map key; a key flagged as a remote primary key matches on its table alone.
 */
package com.dravivo.connectionbus.mapping

import java.util.Locale

class UniqueConstraintKey(val tableName: String, val columnNames: List[String], val isRemotePrimaryKey: Boolean) {

  def keyName: String = {
    // Only column names are lower-cased, so table "Orders" with columns "Id" and "Code" gives
    // "Orders_id_code".
    tableName + "_" + columnNames.map(_.toLowerCase(Locale.ENGLISH)).mkString("_")
  }

  // Keys of remote primary keys are identified by table only; column names are ignored.
  override def hashCode(): Int = {
    if (isRemotePrimaryKey) java.util.Objects.hash(tableName) else java.util.Objects.hash(tableName, columnNames)
  }

  override def equals(obj: Any): Boolean = {
    obj match {
      case other: UniqueConstraintKey =>
        this.tableName == other.tableName &&
          this.isRemotePrimaryKey == other.isRemotePrimaryKey && {
          if (this.isRemotePrimaryKey) true else this.columnNames == other.columnNames
        }
      case _ => false
    }
  }
}
