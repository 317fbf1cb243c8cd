/*
 * Pairs an association's id table with the query result for its objects.
 */
package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.data.InternalDataTable

trait AssociationQueryResult {
  def objectTableOption: Option[QueryResult]
}
case class AssociationObjectQueryResult(idTable: InternalDataTable,
                                        objectTable: QueryResult) extends AssociationQueryResult {
  /**
   * Always Some, since objectTable is a required constructor field.
   */
  override def objectTableOption: Option[QueryResult] = Some(objectTable)
}
