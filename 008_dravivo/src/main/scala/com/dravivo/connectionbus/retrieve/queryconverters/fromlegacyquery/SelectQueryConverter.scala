/*
 * Translates a legacy SelectQuery into a Select plan. convert rejects unions and normalizes the
 * query. It then builds the Select from the columns and chains from, where, groupBy, having,
 * orderBy, offset and limit. Each clause is passed as an Option that is None when the legacy
 * clause is null, empty or non-positive. The self-type requires ConverterHelper, whose convert
 * overloads turn fields, where items and nested queries into expressions.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator.JoinOperatorType
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm.OrderByType
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.queryconverters.SelectQueryNormalizer
import com.dravivo.datastorage.query.expressions.{Literal, Subquery}
import com.dravivo.datastorage.query.plans._

import scala.jdk.CollectionConverters._

trait SelectQueryConverter {
  self: ConverterHelper =>

  private def throwUOE(exceptionMessage: String): Nothing = throw new UnsupportedOperationException(exceptionMessage)

  def convert(notNormalizedQuery: SelectQuery): Select = {

    // The union check runs before normalization, so a union query never reaches the normalizer.
    if(notNormalizedQuery.isUnion) {
      throwUOE(s"Not supported union query: $notNormalizedQuery")
    }

    // Every later clause converter reads this normalized query, not the original.
    val query = SelectQueryNormalizer.normalize(notNormalizedQuery)

    convertSelect(query)
      .from(convertFrom(query.getFrom, query.getJoin))
      .where(convertWhere(query.getWhere))
      .groupBy(convertGroupBy(query.getGroupColumns))
      .having(convertHaving(query.getHaving))
      .orderBy(convertOrderBy(query.getOrderByTerms))
      .offset(convertOffset(query.getOffset))
      .limit(convertLimit(query.getLimit))
  }

  private[fromlegacyquery] def convertLimit(limit: Long) = {
    // A limit of zero or less means no limit: 10 gives Some(Limit(Literal(10))), while 0 gives
    // None.
    if(limit > 0)
      Some(Limit(value = Literal(limit)))
    else
      None
  }

  private[fromlegacyquery] def convertOffset(offset: Long) = {
    // As with limit, only a positive offset produces an Offset clause.
    if(offset > 0)
      Some(Offset(Literal(offset)))
    else
      None
  }

  private[fromlegacyquery] def convertOrderBy(orderByTerms: OrderByTerms): Option[OrderBy] = {
    def toSortOrder(a: OrderByTerm): SortOrder = {
      val direction = a.getDirection
      // Any direction other than ASCENDING is treated as Descending.
      val order = if (direction == OrderByType.ASCENDING) Ascending else Descending
      val expr = convert(a.getField)

      SortOrder(expr, order)
    }

    // A null or empty term list yields None rather than an empty OrderBy. The terms keep their
    // original order.
    Option(orderByTerms).collect {
      case terms if terms.size > 0 =>
        OrderBy(terms.asScala.toList.map(toSortOrder))
    }
  }

  private[fromlegacyquery] def convertHaving(having: WhereClauseItem): Option[Having] = {
    Option(having).map(h => Having(convert(h)))
  }

  private[fromlegacyquery] def convertGroupBy(groupColumns: SelectColumns): Option[GroupBy] = {
    Option(groupColumns).collect {
      case cols if cols.size > 0 =>
        GroupBy(cols.asScala.toList.map(convert))
    }
  }

  private[fromlegacyquery] def convertWhere(where: WhereClauseItem): Option[Where] = {
    // A single WhereTerm always yields a Where. A WhereClause with no items yields None, and
    // collect also maps any other item type to None.
    Option(where).collect {
      case term: WhereTerm =>
        Where(convert(term))

      case clause: WhereClause if !clause.getItems.isEmpty =>
        Where(convert(clause))
    }
  }

  private[fromlegacyquery] def convertFrom(from: FromClause, join: JoinClause): Option[From] = {
    def toRelation(a: FromClauseElement): Relation = a match {
      case location: FromLocation =>
        Table(location.getName, Option(location.getAlias))
      case query: SubQuery =>
        Subquery(convert(query.getQuery), Option(query.getAlias))
    }

    def toJoinType(a: JoinOperatorType): JoinType = a match {
      case JoinOperatorType.INNER       => JoinType.Inner
      case JoinOperatorType.LEFT_OUTER  => JoinType.Left
      case JoinOperatorType.RIGHT_OUTER => JoinType.Right
      case JoinOperatorType.FULL_OUTER  => JoinType.Full
    }

    def toJoin(target: JoinClauseElement): Join = {
      val joinRelation =  toRelation(target.getFromLocation())
      val joinType    = toJoinType(target.getOperator.getType)
      // A join with a null where clause has no condition.
      val condition   = Option(target.getWhereClause).map(convert)
      Join(joinType, joinRelation, condition)
    }

    // A null from clause gives None even when joins are present, so those joins are dropped.
    Option(from).map { from =>
      val convertedFroms = from.getElements.asScala.toList.map(toRelation)

      val convertedJoins = Option(join).map { join =>
        join.getElements.asScala.toList.map(toJoin)
      }.getOrElse(Nil)

      From(convertedFroms, convertedJoins)
    }
  }

  /**
   * isDistinct is copied as-is, and the columns keep their select order.
   */
  private[fromlegacyquery] def convertSelect(query: SelectQuery) = Select(
    isDistinct = query.isDistinct,
    columns = query.getSelectColumns.asScala.toList.map(convert)
  )
}
