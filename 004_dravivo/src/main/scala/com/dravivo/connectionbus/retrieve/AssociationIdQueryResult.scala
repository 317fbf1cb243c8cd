/*
 * Association query result that carries only an id table and never has an object table.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.data.InternalDataTable

case class AssociationIdQueryResult(idTable: InternalDataTable) extends AssociationQueryResult {
  override def objectTableOption: Option[QueryResult] = None
}
