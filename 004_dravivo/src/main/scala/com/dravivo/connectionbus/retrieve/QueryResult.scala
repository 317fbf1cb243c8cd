package com.dravivo.connectionbus.retrieve

import com.dravivo.connectionbus.data.InternalDataTable

/**
  * The result of a data query, including aggregation and associations.
  *
  * @param mainDataTable the entity data
  * @param subtypeTables entity data for subtypes, if applicable
  * @param assocTables association data
  * @param aggregate aggregation data
  */
case class QueryResult(mainDataTable: InternalDataTable,
                       subtypeTables: Seq[SubtypeQueryResult] = Nil,
                       assocTables: Seq[AssociationQueryResult] = Nil,
                       aggregate: Seq[Seq[AnyRef]] = Nil) {
  /**
   * Top-level association tables come first, then each subtype's tables in subtype order; nested
   * object tables are not flattened.
   */
  def allAssociations: Seq[AssociationQueryResult] = assocTables ++ subtypeTables.flatMap(_.assocTables)
}

object QueryResult {

  /**
   * Overload for results without subtypes; aggregate keeps its Nil default.
   */
  def apply(mainDataTable: InternalDataTable, assocTables: Seq[AssociationQueryResult]): QueryResult = {
    QueryResult(mainDataTable, Nil, assocTables)
  }

}
