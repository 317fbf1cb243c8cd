/*
 * Gives the ID column name as a database spells it: unchanged for Oracle and DB2, lower-cased
 * otherwise.
 */
package com.dravivo.connectionbus.retrieve

import java.util.Locale

import com.dravivo.connectionbus.ConnectionBusConstants.ID
import com.dravivo.connectionbus.connections.jdbc.DbmsType

package object queryconverters {
  def dbDependentId(dbType: Option[DbmsType]): String = dbType match {
    case Some(DbmsType.ORACLE) | Some(DbmsType.DB2) => ID
    case _ => ID.toLowerCase(Locale.ENGLISH)
  }
}
