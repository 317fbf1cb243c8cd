/*
 * Bundles what a query is resolved against: a non-empty list of resolved tables, aliases keyed by
 * attribute name, and a model context mapping entity names to entity types, which defaults to an
 * empty map.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model._
import com.dravivo.datastorage.query.expressions.Alias
import com.dravivo.datastorage.query.resolved.ResolvedTable
import Model._

import QuerySchemaContext._

object QueryModelContext {
    def default = QueryModelContext(entitiesByName = Map.empty)
}

final case class QueryModelContext(
    entitiesByName: Map[EntityName, ModelEntityType]
)

object QuerySchemaContext {
    type QueryResolvedTables = List[ResolvedTable]
    type AttributeName = String
    type EntityName = String
}

/**
 * Because modelContext sits in the second parameter list, case-class equality, hashCode and
 * pattern matching consider only rts and attributeAliases.
 */
final case class QuerySchemaContext (
    rts: QueryResolvedTables,
    attributeAliases: Map[AttributeName, Alias] = Map.empty)
    (
    val modelContext: QueryModelContext = QueryModelContext.default
) {
    // An empty rts makes construction throw IllegalArgumentException.
    require(rts.nonEmpty,
        "Invalid main query context. It must specify at least one entity")
}
