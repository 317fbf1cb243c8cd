/*
 * Attaches an ORDER BY clause to select query trees built for generic and association object
 * queries. applySorting rewrites the tree bottom-up, giving each Select, From, Where, GroupBy or
 * Having node that has no child an OrderBy built by createOrderBy. The sort list comes from
 * determineSorts, which may append an ID sort as a tiebreaker. Each sort's attribute is resolved
 * against the table in the select that matches its entity, and a ConnectionBusRuntimeException is
 * thrown if none matches.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.dependentqueries.QueryExpressionType.{
  AssociationObjectQuery,
  GenericQuery
}
import com.dravivo.datastorage.dependentqueries.QuerySchema.{
  AttributeQuerySchema,
  EntityQuerySchema,
  SortSchema
}
import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelEntityType}
import com.dravivo.datastorage.oqltreemodelenricher.ResolvedTable
import com.dravivo.datastorage.query.plans.{Ascending, SortOrder}
import com.dravivo.datastorage.query.plans.logical._

object OrderByHandler {

  /**
    * Applies sorting to select query for entries without sorts applied
    */
  def applySorting(queryExpr: QueryExpr, schema: EntityQuerySchema): QueryExpr =
    queryExpr match {
      case select: Select if sortingApplicable(select) =>
        // transformUp rewrites children before parents. The outer select is passed to
        // createOrderBy, so tables are searched in the whole query rather than only in the node
        // being rewritten. When no sorts apply, createOrderBy yields None and the child stays
        // empty.
        select.transformUp {
          case innerSelect: Select if innerSelect.child == None =>
            innerSelect.copy(child = createOrderBy(schema, select))
          case from: From if from.child == None =>
            from.copy(child = createOrderBy(schema, select))
          case where: Where if where.child == None =>
            where.copy(child = createOrderBy(schema, select))
          case groupBy: GroupBy if groupBy.child == None =>
            groupBy.copy(child = createOrderBy(schema, select))
          case having: Having if having.child == None =>
            having.copy(child = createOrderBy(schema, select))
          case orderBy: OrderBy =>
            determineSorts(schema).map { sorts =>
              ???
            }.getOrElse(orderBy)
          case offset: Offset =>
            determineSorts(schema).map { sorts =>
              ???
            }.getOrElse(offset)
          case fetch: Fetch =>
            determineSorts(schema).map { sorts =>
              ???
            }.getOrElse(fetch)
        }.asInstanceOf[QueryExpr]
      case _ => queryExpr
    }

  /**
    * Sorting is applicable for generic queries and for association object queries
    */
  def sortingApplicable(select: Select): Boolean =
    QueryExpressionType(select) match {
      case GenericQuery => true
      case _: AssociationObjectQuery => true
      case _ => false
    }

  private def createOrderBy(schema: EntityQuerySchema, select: Select, child: Option[QueryExpr] = None): Option[OrderBy] =
    determineSorts(schema).map { sorts =>
      createOrderByClause(sorts, select, child)
    }

  private def createOrderByClause(sorts: List[SortSchema], select: Select, child: Option[QueryExpr] = None): OrderBy =
    OrderBy(sorts.map { ss =>
      // Each sort's table is found by the attribute's parent entity, so a sort on an entity that
      // the select does not contain throws here.
      SortOrder(
        sortExpr = ss.attributeSchema.toResolvedAttribute(findResolvedTable(select, ss.attributeSchema.attribute.parent)),
        order = ss.direction
      )
    })

  /**
   * For example, sorts on name only become name then ID, and the ID sort copies the last sort's
   * direction. No sorts but a limit or offset give an ascending ID-only sort. No sorts and no
   * paging give None, so no clause is added.
   */
  private def determineSorts(schema: EntityQuerySchema): Option[List[SortSchema]] = {
    def defaultIdSort(schema: EntityQuerySchema): SortSchema = SortSchema(
      attributeSchema =
        AttributeQuerySchema(schema.entity.attributeTypesByName(IdAttributeName)),
      direction = schema.sorts.lastOption.map(_.direction).getOrElse(Ascending)
    )

    if (schema.sorts.isEmpty) {
      if (schema.limit.isDefined || schema.offset.isDefined)
        Some(defaultIdSort(schema) :: Nil) //Add default ID sort if someone uses offset/limit
      else
        None
    } else if (schema.sorts.exists(ss => ss.attributeSchema.attribute.name == IdAttributeName)) {
      Some(schema.sorts)
    } else {
      Some(schema.sorts :+ defaultIdSort(schema)) //Sort by ID at the end
    }
  }

  private def findResolvedTable(select: Select, entity: ModelEntityType): ResolvedTable = {
    select
      .collectFirst {
        // When the entity appears more than once, only the first matching table is used.
        case t: ResolvedTable if t.entityType == entity => t
      }
      .getOrElse {
        throw new ConnectionBusRuntimeException(
          s"No table found for entity ${entity.name} in query ${select.toString}")
      }
  }
}
