package com.dravivo.datastorage.query.schema

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.datastorage.oqltree.expressions.NamedExpression
import com.dravivo.datastorage.query.plans.SortDirection
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}

/**
 * What a retrieve asks for, resolved against the model: which attributes and associations of which
 * entity, how to sort and page them, and which aggregates and count to compute.
 */
sealed trait QuerySchema

object QuerySchema {

  /**
   * @param table         the table of the entity the objects are retrieved from
   * @param attributes    the attributes to select (empty means all)
   * @param associations  the associations to retrieve along with the objects
   * @param countQuery    the count column, when a count is asked for
   * @param aggregateRows the aggregate rows to compute, each a list of aggregate columns
   * @param sorts         the sort order
   * @param limit         the maximum number of objects
   * @param offset        the number of objects to skip
   */
  final case class EntityQuerySchema(table: ResolvedTable,
                                     attributes: List[ResolvedAttribute],
                                     associations: List[AssociationQuerySchema],
                                     countQuery: Option[AggregationColumnSchema],
                                     aggregateRows: List[List[AggregationColumnSchema]],
                                     sorts: List[SortSchema],
                                     limit: Option[Long],
                                     offset: Option[Long]) extends QuerySchema {
    def entity: ModelEntityType = table.entityType
  }

  /** Only the ids of the associated objects are retrieved. */
  case object AssociatedIdQuery extends QuerySchema

  final case class AssociationQuerySchema(association: ModelAssociationType, schema: QuerySchema) {
    def entitySchema: Option[EntityQuerySchema] = schema match {
      case e: EntityQuerySchema => Some(e)
      case _ => None
    }
  }

  final case class SortSchema(expression: NamedExpression, direction: SortDirection)

  sealed trait Aggregate

  object Aggregate {
    case object Average extends Aggregate
    case object Count extends Aggregate
    case object Max extends Aggregate
    case object Min extends Aggregate
    case object Sum extends Aggregate
  }

  /** What an aggregate is computed over. */
  sealed trait AggregationRef

  /** Any row (COUNT(*)). */
  case object AggregationAnyRef extends AggregationRef

  final case class AggregationColumnRef(expression: NamedExpression) extends AggregationRef

  final case class AggregationColumnSchema(ref: AggregationRef, aggregate: Aggregate)
}
