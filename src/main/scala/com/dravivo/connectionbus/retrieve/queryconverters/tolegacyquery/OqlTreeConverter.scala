package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions.{Alias, AnonymousParameter, AutoNumber, Literal, Predicate, ResolvedNamedParameter, Subquery}
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.ResolvedTable

import scala.jdk.CollectionConverters._

/**
 * Converts a select of the query tree (datastorage.query.plans) into the legacy OQL SelectQuery that
 * the data store renders.
 */
trait OqlTreeConverter {
  this: ConverterHelper =>

  /**
   * The query of any kind of request converts the same way; only the id query of an association
   * gets the association's name.
   */
  def convert(select: Select, queryExpressionType: QueryExpressionType.QueryExpressionType): SelectQuery = {
    val selectQuery = convert(select)
    // The id query of an association is named after it; its rows are added to the parents under that name.
    if (queryExpressionType == QueryExpressionType.AssociationIdQuery)
      select.fromClause.flatMap(_.relations.collectFirst { case t: AssociationTable => t.associationType.name }).foreach(selectQuery.setName)
    selectQuery
  }

  def convert(select: Select): SelectQuery = {
    val selectQuery = new SelectQuery()
    val selectColumns = new SelectColumns()
    select.projections.foreach(p => selectColumns.addColumns(convert(p)))
    selectQuery.setSelectColumns(selectColumns)
    selectQuery.setDistinct(select.distinct)

    // The next value of an auto number is read from its sequence, not from a table.
    val autoNumberOnly = select.projections.nonEmpty && select.projections.forall {
      case _: AutoNumber | Alias(_: AutoNumber, _) => true
      case _ => false
    }
    select.fromClause.filterNot(_ => autoNumberOnly).foreach { from =>
      val (fromClause, joinClause) = convertFrom(from)
      selectQuery.setFrom(fromClause)
      joinClause.foreach(selectQuery.setJoin)
    }
    select.whereClause.foreach(where => selectQuery.setWhere(createWhereClause(convert(where.condition))))
    Option(selectQuery.getWhere).flatMap(dependentTerm).foreach(selectQuery.setDependentWhereTerm)
    select.groupByClause.foreach { groupBy =>
      val columns = new SelectColumns()
      groupBy.projections.foreach(p => columns.addColumns(convert(p)))
      selectQuery.setGroupColumns(columns)
    }
    select.havingClause.foreach(having => selectQuery.setHaving(createWhereClause(convert(having.condition))))
    select.orderByClause.foreach(orderBy => selectQuery.setOrderByTerms(convertOrderBy(orderBy)))
    select.limitClause.foreach(limit => selectQuery.setLimit(toLong(limit.value)))
    select.offsetClause.foreach(offset => selectQuery.setOffset(toLong(offset.value)))
    selectQuery
  }

  def convert(subquery: Subquery): SubQuery = {
    val subQuery = new SubQuery(convert(subquery.select))
    subquery.alias.foreach(subQuery.setAlias)
    subQuery
  }

  /** A query in expression position; only a single select can be rendered as a sub query. */
  private[tolegacyquery] def convertQuery(query: Query): SubQuery = query match {
    case select: Select => new SubQuery(convert(select))
    case other => throw new ConnectionBusRuntimeException(s"Unsupported sub query: $other")
  }

  private def convertOrderBy(orderBy: OrderBy): OrderByTerms = {
    val terms = new OrderByTerms()
    orderBy.sortOrders.foreach { sortOrder =>
      terms.addTerm(new OrderByTerm(convert(sortOrder.child),
        if (sortOrder.direction == Descending) OrderByTerm.OrderByType.DESCENDING else OrderByTerm.OrderByType.ASCENDING))
    }
    terms
  }

  /** Limits and offsets are numbers, given as literals or as parameters with a value. */
  private def toLong(expr: Expression): Long = expr match {
    case Literal(value: Number) => value.longValue
    case AnonymousParameter(value: Number) => value.longValue
    case ResolvedNamedParameter(_, value: Number) => value.longValue
    case other => throw new ConnectionBusRuntimeException(s"Limit or offset is not a number: $other")
  }

  /**
   * A where clause as is; any other item becomes the only item of an AND clause.
   */
  /** The term a DependsOn condition became (the one without a right side), if the where clause or a subquery in it has one. */
  private def dependentTerm(item: WhereClauseItem): Option[WhereTerm] = item match {
    case term: WhereTerm if term.getRightElementField == null => Some(term)
    case term: WhereTerm if term.getRightElementField.isInstanceOf[SubQuery] => Option(term.getRightElementField.asInstanceOf[SubQuery].getQuery.getWhere).flatMap(dependentTerm)
    case clause: WhereClause => clause.getItems.asScala.iterator.flatMap(i => dependentTerm(i)).nextOption()
    case _ => None
  }

  private[tolegacyquery] def createWhereClause(condition: WhereClauseItem): WhereClause = condition match {
    case whereClause: WhereClause => whereClause
    case item => new WhereClause(WhereClause.WhereClauseOperatorType.AND).addItem(item)
  }

  /**
   * Each relation gives one element of the FROM clause; the joins become one join clause, in their
   * order. Without joins there is no join clause.
   */
  private def convertFrom(from: From): (FromClause, Option[JoinClause]) = {
    val fromClause = new FromClause(from.relations.map(convertRelation): _*)
    val joins = from.joins.map(convertJoin)
    (fromClause, if (joins.isEmpty) None else Some(new JoinClause(joins: _*)))
  }

  private def convertJoin(join: Join): JoinClauseElement = {
    val operator = join.joinType match {
      case JoinType.Inner => JoinOperator.JoinOperatorType.INNER
      case JoinType.Left => JoinOperator.JoinOperatorType.LEFT_OUTER
      case JoinType.Right => JoinOperator.JoinOperatorType.RIGHT_OUTER
      case JoinType.Full => JoinOperator.JoinOperatorType.FULL_OUTER
    }
    val target = convertRelation(join.target) match {
      case location: FromLocation => location
      case other => throw new ConnectionBusRuntimeException(s"Only a table can be joined, not $other")
    }
    new JoinClauseElement(operator, target, join.condition.map(c => createWhereClause(convert(c))).orNull)
  }

  private[tolegacyquery] def convertRelation(relation: Relation): FromClauseElement = relation match {
    case table: ResolvedTable => fromLocation(table.name, table.alias)
    case table: AssociationTable => fromLocation(table.name, table.alias)
    case table: Table => fromLocation(table.name, table.alias)
    case subquery: Subquery => convert(subquery)
    case other => throw new ConnectionBusRuntimeException(s"Unsupported relation in FROM: $other")
  }

  private def fromLocation(name: String, alias: Option[String]): FromLocation =
    new FromLocation(mapper.databaseNameMapper.getTableName(name), alias.orNull)

  /** Predicates are columns too (their where clause items). */
  private[tolegacyquery] def convertPredicateColumn(predicate: Predicate): SelectColumn = convert(predicate)
}
