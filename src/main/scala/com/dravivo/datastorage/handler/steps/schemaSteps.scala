package com.dravivo.datastorage.handler.steps

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.datastorage.model.Model.ModelMemberType
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.Literal
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedStar, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.logging.ILogNode

/**
 * Expands a star in the projections to the attributes the retrieval schema asks for.
 */
object ResolvedStarHandler {

  private def isBinary(m: ModelMemberType): Boolean = m match {
    case a: Model.ModelAttributeType => a.dataType == MemberDataType.Binary
    case _ => false
  }

  /**
   * All attributes of a table (binary attributes excepted) with the object type column of an entity that has
   * specializations (HorizontalDataRetriever reads it to retrieve their columns), followed by its simple associations.
   */
  private def allMembers(table: ResolvedTable): List[ResolvedAttribute] = {
    val attributes = table.entityType.attributeTypes.filterNot(isBinary) ::: table.entityType.subMetaObjectNameAttribute().toList
    val associations = table.entityType.associationTypes.filter(_.isSimple).sortBy(_.name).reverse
    (attributes ::: associations).map(m => ResolvedAttribute(m, ResolvedPath(table)))
  }

  private def idAttribute(star: ResolvedStar): ResolvedAttribute =
    StepUtils.idAttr(star.resolvedTables.headOption.getOrElse(throw new AnalysisException(s"No table for $star")))

  /**
   * @return the id attribute when only the access has to be checked; otherwise the attributes of the
   *         schema (with the id first for entity results, or for a star over all tables), or all
   *         attributes when the schema names none
   */
  def transformStarToResolvedAttributes(star: ResolvedStar,
                                        schema: EntityQuerySchema,
                                        resultType: ResultType,
                                        securityOptions: SecurityOptions): List[Expression] = {
    val tables = star.resolvedTables
    if (securityOptions.retrieveOnlyRights) List(idAttribute(star))
    else {
      val schemaAttributes = schema.attributes.filter(a => tables.contains(a.table) || tables.exists(_.entityType == a.table.entityType))
        .map(a => if (tables.contains(a.table)) a else ResolvedAttribute(a.attributeType, ResolvedPath(tables.find(_.entityType == a.table.entityType).get)))
      if (schema.attributes.isEmpty) {
        val all = tables.flatMap(allMembers)
        val id = idAttribute(star)
        if (resultType == ResultType.ENTITY && !all.contains(id)) id :: all else all
      } else if (resultType == ResultType.ENTITY || star.tableName.isEmpty) {
        val id = idAttribute(star)
        id :: schemaAttributes.filterNot(_ == id)
      } else schemaAttributes
    }
  }
}

/**
 * Adds the sorting of the schema to queries that return objects (main queries and association
 * object queries). When the query returns entities and is sorted or paged, the id is added as last
 * sort key, so that the order is always the same.
 */
object OrderByHandler {

  def sortingApplicable(queryExpressionType: QueryExpressionType.QueryExpressionType): Boolean =
    queryExpressionType == QueryExpressionType.GenericQuery || queryExpressionType == QueryExpressionType.AssociationObjectQuery

  def applySorting(select: Select, schema: EntityQuerySchema, resultType: ResultType,
                   queryExpressionType: QueryExpressionType.QueryExpressionType): Select = {
    if (!sortingApplicable(queryExpressionType)) select
    else {
      val existing = select.orderByClause.map(_.sortOrders).getOrElse(Nil)
      val fromSchema = schema.sorts.map(s => SortOrder(s.expression, s.direction))
        .filterNot(s => existing.exists(_.child == s.child))
      val sorts = existing ::: fromSchema
      val table = StepUtils.tablesOf(select).find(_.entityType == schema.entity).getOrElse(schema.table)
      val id = StepUtils.idAttr(table)
      val paged = schema.limit.isDefined || schema.offset.isDefined || select.limitClause.isDefined || select.offsetClause.isDefined
      val isEntityQuery = resultType == ResultType.ENTITY && select.groupByClause.isEmpty
      val withId =
        if (isEntityQuery && (sorts.nonEmpty || paged) && !sorts.exists(_.child == id))
          sorts :+ SortOrder(id, sorts.lastOption.map(_.direction).getOrElse(Ascending))
        else sorts
      if (withId.isEmpty) select else select.orderBy(Some(OrderBy(withId)))
    }
  }
}

/**
 * Adds the limit and offset of the schema to a select; a limit or offset the query has itself
 * takes precedence.
 */
object LimitOffsetHandler {

  def applyLimitOffset(select: Select, schema: EntityQuerySchema)(implicit logger: ILogNode): Select = {
    val withLimit = schema.limit match {
      case Some(limit) if select.limitClause.isDefined =>
        logger.warn(s"Query contains a limit; the limit $limit of the retrieval schema is ignored. Query: $select")
        select
      case Some(limit) => select.limit(Some(Limit(Literal(limit))))
      case None => select
    }
    schema.offset match {
      case Some(offset) if withLimit.offsetClause.isDefined =>
        logger.warn(s"Query contains an offset; the offset $offset of the retrieval schema is ignored. Query: $select")
        withLimit
      case Some(offset) => withLimit.offset(Some(Offset(Literal(offset))))
      case None => withLimit
    }
  }
}
