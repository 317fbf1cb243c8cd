/*
 * Named association query result whose object table is always present, returned wrapped in Some.
 */
package com.dravivo.connectionbus.retrieve

case class SimpleAssociationQueryResult(name: String, objectTable: QueryResult) extends AssociationQueryResult {
  override def objectTableOption: Option[QueryResult] = Some(objectTable)
}
