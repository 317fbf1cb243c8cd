/*
 * Converts an OQL tree query into the legacy query model. convert builds a SelectQuery from the
 * Select's projections and distinct flag, then walks the chain of child clauses and fills in from,
 * join, where, group-by, having, order-by, offset and limit. Relations become from elements, and
 * joins, including nested ones, are flattened into a single JoinClause. Subqueries go back through
 * convert, so nested selects are converted the same way. Expressions and predicates reach the
 * legacy types through the implicit conversions at the top of the trait.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltreemodelenricher.{ResolvedJoin, ResolvedTable}
import com.dravivo.datastorage.query.expressions.{Predicate, Subquery}
import com.dravivo.datastorage.query.plans.logical._
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.query.plans.{Ascending, JoinType, Relation, SortOrder}

trait OqlTreeConverter {

  // The self-type means any class mixing this in must also be a ConverterHelper. The expression
  // and predicate convert overloads that the implicits call come from there.
  this: ConverterHelper =>

  /**
   * Lets an Expression be passed wherever a SelectColumn is expected, as in new
   * OrderByTerm(so.child) and createFetch(fetch.fetchExpr).
   */
  implicit private def convertExpr(expr: Expression): SelectColumn = convert(expr)

  implicit private def convertExprs(exprs: Seq[Expression]): Seq[SelectColumn] = exprs.map(convert)

  implicit private def convertPredicate(predicate: Predicate): WhereClauseItem = convert(predicate)

  def convert(query: Select): SelectQuery = {
    val select = convertSelect(query)

    // Walks the chain of child clauses and applies each one to the select query.
    def convertChild(child: Option[QueryExpr]): Unit = {
      // Each clause sets its part of the select and then recurses into its own child. Fetch ends
      // the chain. Any other node type throws NotImplementedError through ???.
      child foreach {
        case from: From =>
          val (fromClause, joinClause) = convertFrom(from)
          select.setFrom(fromClause)
          // The join is set only when some relation produced join elements.
          joinClause foreach select.setJoin
          convertChild(from.child)
        case where: Where =>
          select.setWhere(convertWhere(where))
          convertChild(where.child)
        case groupBy: GroupBy =>
          select.setGroupColumns(convertGroupBy(groupBy))
          convertChild(groupBy.child)
        case having: Having =>
          select.setHaving(convertHaving(having))
          convertChild(having.child)
        case orderBy: OrderBy =>
          select.setOrderByTerms(convertOrderBy(orderBy))
          convertChild(orderBy.child)
        case offset: Offset =>
          select.setOffset(convertOffset(offset))
          convertChild(offset.child)
        case fetch: Fetch =>
          select.setLimit(convertFetch(fetch))
        case _ => ???
      }
    }

    convertChild(query.child)
    select
  }

  def convert(subquery: Subquery): SubQuery = convertSubquery(subquery)

  private[tolegacyquery] def convertFetch(fetch: Fetch): Long = createFetch(fetch.fetchExpr)

  private[tolegacyquery] def convertOffset(offset: Offset): Long = createOffset(offset.offsetExpr)

  private[tolegacyquery] def convertOrderBy(orderBy: OrderBy): OrderByTerms = createOrderByTerms(convertSortOrders(orderBy.sortOrders))

  private[tolegacyquery] def convertHaving(having: Having): WhereClause = createWhereClause(having.condition)

  private[tolegacyquery] def convertGroupBy(groupBy: GroupBy): SelectColumns = createGroupByColumns(groupBy.projections)

  private[tolegacyquery] def convertWhere(where: Where): WhereClause = createWhereClause(where.condition)

  private[tolegacyquery] def convertFrom(from: From): (FromClause, Option[JoinClause]) = createFromOrJoinClause(from.relations)

  private[tolegacyquery] def convertSelect(select: Select): SelectQuery = createSelectQuery(select.projections, select.distinct)

  private def convertSortOrders(sortOrders: Seq[SortOrder]): Seq[OrderByTerm] =
    sortOrders map { so =>
      val term = new OrderByTerm(so.child)
      // map takes the value returned by setDirection as the element, so that call must return the
      // term itself.
      term.setDirection(
        if (so.direction == Ascending) OrderByTerm.OrderByType.ASCENDING
        else OrderByTerm.OrderByType.DESCENDING)
    }

  private[tolegacyquery] def convertResolvedTable(resolvedTable: ResolvedTable): FromLocation = {
    // The long path is used when present, otherwise the table name. The alias is set only when one
    // is defined.
    val fromLocation = new FromLocation(resolvedTable.longPath getOrElse resolvedTable.name)
    if (resolvedTable.alias.isDefined)
      fromLocation.setAlias(resolvedTable.alias.get)
    fromLocation
  }

  private[tolegacyquery] def convertSubquery(subquery: Subquery): SubQuery = {
    val subQuery =
      // A subquery without a child query passes null to the SubQuery constructor.
      createSubquery(subquery.child map { query => convert(query) } orNull)
    subquery.alias foreach subQuery.setAlias
    subQuery
  }

  /**
   * Any JoinType besides these four raises a MatchError.
   */
  private def convertJoinType(joinType: JoinType): JoinOperator.JoinOperatorType =
    joinType match {
      case JoinType.Inner => JoinOperator.JoinOperatorType.INNER
      case JoinType.Left => JoinOperator.JoinOperatorType.LEFT_OUTER
      case JoinType.Right => JoinOperator.JoinOperatorType.RIGHT_OUTER
      case JoinType.Full => JoinOperator.JoinOperatorType.FULL_OUTER
    }

  // Returns the from element of the left relation, together with the join elements of the left relation,
  // followed by the element for this join and the join elements of the right relation.
  private[tolegacyquery] def convertResolvedJoin(resolvedJoin: ResolvedJoin): (FromClauseElement, List[JoinClauseElement]) = {
    // Both sides are converted recursively, so joins nested on either side are flattened into the
    // returned list.
    val (leftFromElement, leftJoinElements) = convertRelation(resolvedJoin.resolvedLeftRelation)
    val (rightFromElement, rightJoinElements) = convertRelation(resolvedJoin.resolvedRightRelation)

    def joinOperatorType: JoinOperator.JoinOperatorType = convertJoinType(resolvedJoin.joinType)

    def whereClause: Option[WhereClause] =
      // The condition is cast to Predicate, converted, and wrapped in a WhereClause. With no
      // condition, null is given to the JoinClauseElement.
      resolvedJoin.resolvedCondition map (_.asInstanceOf[Predicate]) map convertPredicate map createWhereClause

    def createJoinClauseElement(fromLocation: FromLocation) = new JoinClauseElement(joinOperatorType, fromLocation, whereClause.orNull)

    // The right relation's from element is cast to FromLocation and throws ClassCastException if
    // it is not one.
    def newJoinClauseElement = createJoinClauseElement(rightFromElement.asInstanceOf[FromLocation])

    (leftFromElement, leftJoinElements ::: newJoinClauseElement :: rightJoinElements)
  }

  /**
   * The fetch expression must convert to a ValueInt, or the cast throws ClassCastException.
   * createOffset below follows the same rule.
   */
  private def createFetch(fetchExpr: SelectColumn) = fetchExpr.asInstanceOf[ValueInt].getValue()

  private def createOffset(offsetExpr: SelectColumn) = offsetExpr.asInstanceOf[ValueInt].getValue()

  private def createOrderByTerms(sortOrders: Seq[OrderByTerm]) = {
    val orderByTerms = new OrderByTerms()
    sortOrders foreach orderByTerms.addTerm
    orderByTerms
  }

  private def createGroupByColumns(projections: Seq[SelectColumn]) = {
    val groupByColumns = new SelectColumns()
    projections foreach groupByColumns.addColumns
    groupByColumns
  }

  /**
   * A condition that is already a WhereClause is returned as is instead of being wrapped twice.
   */
  private def createWhereClause(condition: WhereClauseItem): WhereClause = {
    condition match {
      case condition: WhereClause => condition
      case condition => new WhereClause(condition)
    }
  }

  /**
   * Relation types other than table, subquery and join raise a MatchError.
   */
  private def convertRelation(relation: Relation): (FromClauseElement, List[JoinClauseElement]) =
    relation match {
      case relation: ResolvedTable => (convertResolvedTable(relation), Nil)
      case relation: Subquery => (convertSubquery(relation), Nil)
      case relation: ResolvedJoin => convertResolvedJoin(relation)
    }

  /**
   * Relations [T1, T2 join T3] give FromClause(T1, T2) and JoinClause(element for T3). Empty
   * relations give an empty FromClause and no JoinClause.
   */
  private def createFromOrJoinClause(relations: Seq[Relation]): (FromClause, Option[JoinClause]) = {
    val convertedRelations = relations map convertRelation
    val (fromClauseElements, joinClauseElementLists) = convertedRelations.unzip
    val joinClauseElements = joinClauseElementLists.flatten
    val joinClause =
      if (joinClauseElements.nonEmpty)
        Some(new JoinClause(joinClauseElements.toArray: _*))
      else
        None
    (new FromClause(fromClauseElements.toArray: _*), joinClause)
  }

  private def createSubquery(select: SelectQuery) = new SubQuery(select)

  private def createSelectQuery(projections: Seq[SelectColumn], distinct: Boolean) = {
    val selectQuery = new SelectQuery()
    val selectColumns = new SelectColumns()
    projections foreach selectColumns.addColumns
    selectQuery.setSelectColumns(selectColumns)
    selectQuery.setDistinct(distinct)
    selectQuery
  }
}
