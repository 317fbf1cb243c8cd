/*
 * Builds a QueryInstance for the legacy retrieval path from a tree of query definitions. The
 * public convert treats the root as a generic query. The private convert maps each definition's
 * Select through a ToLegacyOqlConverter with database mappings switched on. It then recurses into
 * every dependency, picking that dependency's expression type from its own query. Count and
 * aggregate queries are mapped by the same converter and attached after the dependents.
 */
package com.dravivo.connectionbus.retrieve.queryconverters

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.connectionbus.mapping.Mapper
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.query.QueryInstance
import com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery.FromLegacyOqlConverter
import com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery.{ToLegacyOptions, ToLegacyOqlConverter}
import com.dravivo.connectionbus.retrieve.InternalRetrievalSchema
import com.dravivo.core.ICore
import com.dravivo.datastorage.dependentqueries._
import com.dravivo.datastorage.dependentqueries.impl.AggregateQueryGenerator
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.queryparser.QueryParser
import com.dravivo.systemwideinterfaces.core.IContext

class ToLegacyQueryInstanceConverter (core: ICore,
                                      mapper: Mapper,
                                      queryParser: QueryParser,
                                      aggregateQueryGenerator: AggregateQueryGenerator,
                                      toLegacyQueryConverter: (ToLegacyOptions) => ToLegacyOqlConverter,
                                      fromLegacyQueryConverter: IContext => FromLegacyOqlConverter) {
  /**
   * Entry point: the root is converted as a GenericQuery, and the GenericQuery case is the only
   * one that sets a retrieval schema.
   */
  def convert(context: IContext,
              queryDef: QueryDef,
              resultType: ResultType,
              mustRetrieveOnlyRights: Boolean,
              retrievalSchema: Option[InternalRetrievalSchema],
              fromLegacySelect: Option[Select]): QueryInstance =
    convert(context, queryDef, resultType, mustRetrieveOnlyRights, retrievalSchema, fromLegacySelect, QueryExpressionType.GenericQuery)

  private def convert(context: IContext,
              queryDef: QueryDef,
              resultType: ResultType,
              mustRetrieveOnlyRights: Boolean,
              retrievalSchema: Option[InternalRetrievalSchema],
              fromLegacySelect: Option[Select],
              queryType: QueryExpressionType.QueryExpressionType): QueryInstance = {

    // The definition's query must be a Select; any other query type fails here with a
    // ClassCastException.
    val select = queryDef.query.asInstanceOf[Select]
    // one converter is shared by the main, count and aggregate queries of this definition
    val converter = toLegacyQueryConverter(ToLegacyOptions(withDatabaseMappings = true, fromLegacySelect, queryDef.schema))
    val toMappedSelectQuery: Select => SelectQuery = converter.convert

    // All three cases map the same Select. They differ only in what they set on the instance: a
    // retrieval schema, a simple association name, or an association name plus the
    // association-query flag.
    val queryInstance: QueryInstance = queryType match {
      case QueryExpressionType.GenericQuery =>
        val query = new QueryInstance
        query.setQuery(toMappedSelectQuery(select))
        query.setRetrievalSchema(retrievalSchema.orNull)
        query

      case QueryExpressionType.AssociationObjectQuery(association) =>
        val query = new QueryInstance
        query.setQuery(toMappedSelectQuery(select))
        // Only simple associations record their name; for any other association the instance
        // carries just the mapped query.
        if (association.isSimple)
          query.setSimpleAssociationName(association.name)
        query

      case QueryExpressionType.AssociationIdQuery(association) =>
        val query = new QueryInstance
        query.setQuery(toMappedSelectQuery(select))
        // The mapped query is renamed after the association so it can be told apart from other
        // dependents.
        query.getQuery.setName(association.name)
        query.setAssociationQuery(true)
        query
    }

    // Each dependency keeps this call's context, result type, rights flag and legacy select but
    // gets no retrieval schema. QueryExpressionType(d.query) chooses its case. The recursion goes
    // as deep as the dependency tree, and an empty dependency list adds an empty array.
    queryInstance.addDependentQueries(
      queryDef.dependencies.map(d =>
        convert(context, d, resultType, mustRetrieveOnlyRights, None, fromLegacySelect, QueryExpressionType(d.query))
      ).toArray
    )

    // The count query is set only when one is present; otherwise the instance keeps no count
    // query.
    queryDef.countQuery.map(toMappedSelectQuery).foreach(queryInstance.setCountQuery)
    // Aggregate queries are appended one by one in the order the definition lists them.
    queryDef.aggregateQueries.map(toMappedSelectQuery).foreach(queryInstance.addAggregateRowQuery)

    queryInstance
  }
}
