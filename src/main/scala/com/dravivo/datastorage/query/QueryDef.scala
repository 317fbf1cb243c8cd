package com.dravivo.datastorage.query

import com.dravivo.datastorage.query.associations.AssociationQueryDef
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

/**
 * A retrieve as a set of queries: the main query, the aggregate row queries, the count query and,
 * per association to retrieve, the query of the associated ids and of the associated objects.
 *
 * @param schema the schema the queries were generated from (what to select, sort and page)
 */
case class QueryDef(query: Select,
                    aggregateQueries: List[Select],
                    associations: List[AssociationQueryDef],
                    countQuery: Option[Select],
                    schema: Option[EntityQuerySchema]) {

  /** The object queries of the associations, one level deep. */
  def objectQueries: List[QueryDef] = associations.flatMap(_.objectQuery)

  override def toString: String = {
    val parts = List(s"query: $query") :::
      countQuery.map(c => s"count: $c").toList :::
      aggregateQueries.map(a => s"aggregate: $a") :::
      associations.map(a => s"association ${a.associationType.name}: " +
        a.idQuery.map(q => s"ids: $q").getOrElse("") + a.objectQuery.map(q => s" objects: [$q]").getOrElse(""))
    parts.mkString("QueryDef(", "; ", ")")
  }
}

object QueryDef {
  def apply(query: Select): QueryDef = new QueryDef(query, Nil, Nil, None, None)
}
