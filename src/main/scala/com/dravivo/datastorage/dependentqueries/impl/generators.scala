package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.oqltree.expressions.{Expression, NamedExpression}
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.associations.{AssociationQueryDef, AssociationTable, DependsOn}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedStar, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema._

/**
 * Generates, next to the main query of a retrieve, the queries of the associations its schema asks
 * for: per association a query of the (parent, child) id pairs and, unless only ids are wanted, a
 * query of the associated objects. Both depend on the ids of the objects retrieved before them,
 * which are filled in when they run (see DependsOn).
 */
class DependentQueriesGenerator {

  def generate(select: Select, schema: EntityQuerySchema): QueryDef =
    QueryDef(select, Nil, generateAssociations(schema), None, Some(schema))

  private def generateAssociations(schema: EntityQuerySchema): List[AssociationQueryDef] =
    schema.associations.zipWithIndex.map { case (associationSchema, index) =>
      generateAssociation(schema.table, associationSchema, index + 1)
    }

  private def generateAssociation(table: ResolvedTable, associationSchema: AssociationQuerySchema, index: Int): AssociationQueryDef = {
    val association = associationSchema.association

    val associationTable = AssociationTable(association, Some(s"a$index"))
    // Associations without a table of their own are read from the column of the main query; they need no id query.
    val idQuery =
      if (!association.hasJoinTable()) None
      else Some(Select(
        Alias(associationTable.nearColumn, com.dravivo.datastorage.query.associations.AssociationColumn.ParentColumnName),
        Alias(associationTable.farColumn, com.dravivo.datastorage.query.associations.AssociationColumn.ChildColumnName))
        .from(associationTable)
        .where(new DependsOn(associationTable.nearColumn)))

    val objectQuery = associationSchema.entitySchema.map { childSchema =>
      val childTable = childSchema.table
      val childId = ResolvedAttribute(childTable.entityType.idAttribute, ResolvedPath(childTable))
      // The ids a local query runs with are those of the parents: an association with a table of its
      // own reads the children of those parents from it. A remote child gets the child ids.
      val select = Select(ResolvedStar(List(childTable), None))
        .from(childTable)
        .where(if (!association.hasJoinTable() || childTable.entityType.entitySource().isRemote()) new DependsOn(childId)
               else InSubquery(childId, SubqueryExpr(Select(associationTable.farColumn).from(associationTable).where(new DependsOn(associationTable.nearColumn)))))
      generate(select, childSchema)
    }

    AssociationQueryDef(association, associationSchema.entitySchema, idQuery, objectQuery)
  }
}

/**
 * Generates the query of an aggregate row (or the count) of a retrieve from its main query: the
 * aggregates over the rows the main query selects, without its sorting and paging.
 */
class AggregateQueryGenerator {

  val SubqueryAlias = "AGGR_QUERY"

  private def aggregate(aggregate: Aggregate, e: Expression): AggregateExpr = aggregate match {
    case Aggregate.Average => Average(e)
    case Aggregate.Count => Count(e)
    case Aggregate.Max => Max(e)
    case Aggregate.Min => Min(e)
    case Aggregate.Sum => Sum(e)
  }

  private def aggregateName(aggregate: Aggregate): String = aggregate.toString.toLowerCase(java.util.Locale.ROOT)

  def generate(query: Select, columns: List[AggregationColumnSchema], resultType: ResultType): Select = {
    val base = query.copy(orderByClause = None, limitClause = None, offsetClause = None)
    val needsSubquery = query.distinct || query.groupByClause.isDefined || query.havingClause.isDefined

    if (!needsSubquery) {
      val projections = columns.zipWithIndex.map { case (column, index) =>
        val expression = column.ref match {
          case AggregationAnyRef => Star()
          case AggregationColumnRef(e) => e
        }
        Alias(aggregate(column.aggregate, expression), s"${aggregateName(column.aggregate)}${index + 1}")
      }
      base.copy(distinct = false, projections = projections)
    } else {
      // The aggregates are computed over the rows of the query itself: the columns they need are
      // selected by the query (under their own names) and referred to from the outer select.
      val needed: List[NamedExpression] = columns.collect { case AggregationColumnSchema(AggregationColumnRef(e), _) => e }.distinct
      val innerColumns = needed.zipWithIndex.map { case (e, index) => e -> Alias(e, s"aggr_col${index + 1}") }.toMap
      val inner =
        if (query.distinct) base.copy(projections = base.projections ::: needed.map(innerColumns))
        else base.copy(projections = if (needed.isEmpty) base.projections else needed.map(innerColumns))
      val projections = columns.zipWithIndex.map { case (column, index) =>
        val expression = column.ref match {
          case AggregationAnyRef => Star()
          case AggregationColumnRef(e) => AliasReference(innerColumns(e), Some(SubqueryAlias))
        }
        Alias(aggregate(column.aggregate, expression), s"${aggregateName(column.aggregate)}${index + 1}")
      }
      Select(projections).from(Subquery(inner, SubqueryAlias))
    }
  }
}
