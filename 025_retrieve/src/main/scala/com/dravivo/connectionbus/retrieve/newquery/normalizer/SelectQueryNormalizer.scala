/*
 * Simplifies OQL select queries by cloning the query and running each normalizer in the list over
 * the clone, which is changed in place and returned. BaseSelectQueryNormalizer walks the whole
 * query tree (columns, from, joins, where, group columns, having, subqueries and case expressions)
 * and changes nothing by itself. ParenthesisReducer overrides the where step to flatten redundant
 * nested clauses before the walk goes deeper.
 */
package com.dravivo.connectionbus.retrieve.newquery.normalizer

import com.dravivo.connectionbus.retrieve.query.oql._

import scala.collection.JavaConverters._

object SelectQueryNormalizer {

  private val normalizers: List[ParenthesisReducer.type] = List(
    ParenthesisReducer
  )

  def normalize(selectQuery: SelectQuery): SelectQuery = {
    val copy = selectQuery.clone()
    // Normalizers run in list order, each one on the result of the previous one.
    normalizers.foreach(_.normalizeSelectQuery(copy))
    copy
  }

}

object ParenthesisReducer extends BaseSelectQueryNormalizer {

  override def normalizeWhere(whereClause: WhereClause): Unit = {
    // Reducing comes before super descends, so the walk visits the flattened items and nested
    // clauses are reduced on the way down through this override.
    Option(whereClause).foreach(reduceParenthesis)
    super.normalizeWhere(whereClause)
  }

  /**
   * The second loop splices the items of the first qualifying child into the parent at that
   * child's index and rescans until none is left, e.g. a AND (b AND c) becomes a, b, c under AND.
   * Negated children stay nested because inlining them would drop their negation.
   */
  def reduceParenthesis(whereClause: WhereClause): Unit = {
    // Collapse a clause whose only item is another clause into that clause
    while (whereClause.getItems.size() == 1 && whereClause.getItems.asScala.head.isInstanceOf[WhereClause]) {
          val child = whereClause.getItems.asScala.head.asInstanceOf[WhereClause]
          whereClause.getItems.clear()
          whereClause.addItems(child.getItems.asScala.toArray :_*)
          // A negated child flips the parent's flag, so two negations cancel: NOT(NOT(x)) leaves
          // the parent not negated.
          if (child.mustDeny()) {
            whereClause.setDeny(!whereClause.mustDeny())
          }
          // The parent now holds the child's items, so it takes the child's operators too.
          whereClause.setOperatorType(child.getOperatorType)
          whereClause.setWhereClauseOperatorType(child.getWhereClauseOperatorType)
    }
    // Inline non-negated child clauses that share the operator or hold a single item
    while (whereClause.getItems.asScala.zipWithIndex
      .collectFirst { case (item, index) if item.isInstanceOf[WhereClause] && !item.asInstanceOf[WhereClause].mustDeny() && (whereClause.getWhereClauseOperatorType == item.asInstanceOf[WhereClause].getWhereClauseOperatorType || item.asInstanceOf[WhereClause].getItems.size() == 1) => (item.asInstanceOf[WhereClause], index) }
      .map { case (wc, index) => whereClause.getItems.remove(index); whereClause.getItems.addAll(index, wc.getItems); wc }
      .isDefined) {
    }
  }

}

trait BaseSelectQueryNormalizer {

  /**
   * Order of visits is select columns, from, join, where, group columns and then having; a null
   * query or null part is skipped.
   */
  def normalizeSelectQuery(maybeSQ: SelectQuery): Unit = Option(maybeSQ).foreach(selectQuery => {
    normalizeSelectColumns(selectQuery.getSelectColumns)
    normalizeFrom(selectQuery.getFrom)
    normalizeJoin(selectQuery.getJoin)
    normalizeWhere(selectQuery.getWhere)
    normalizeSelectColumns(selectQuery.getGroupColumns)
    normalizeWhere(selectQuery.getHaving)
  })

  def normalizeSelectColumns(selectColumns: SelectColumns): Unit = Option(selectColumns).foreach(_.asScala.foreach(normalizeSelectColumn))

  def normalizeFrom(fromClause: FromClause): Unit = Option(fromClause).foreach(_.getElements.asScala.foreach {
      // Only subquery elements of the from clause are walked; other elements are left unchanged.
      case selectQuery: SubQuery => normalizeSelectQuery(selectQuery.getQuery)
      case _ =>
    })

  def normalizeJoin(joinClause: JoinClause): Unit = Option(joinClause).foreach(_.getElements.asScala.map(_.getWhereClause).foreach(normalizeWhere))

  def normalizeWhere(whereClause: WhereClause): Unit = Option(whereClause).foreach(_.getItems.asScala.foreach(normalizeWhereClauseItem))

  def normalizeWhereClauseItem(whereClauseItem: WhereClauseItem): Unit = Option(whereClauseItem).foreach {
      case whereClause: WhereClause => normalizeWhere(whereClause)
      case whereTerm: WhereTerm =>
        normalizeSelectColumn(whereTerm.getLeftElementField())
        normalizeSelectColumn(whereTerm.getRightElementField())
    }

  def normalizeSelectColumn(selectColumn: SelectColumn): Unit = Option(selectColumn).foreach {
      case selectQuery: SubQuery => normalizeSelectQuery(selectQuery.getQuery)
      case caseExpr: CaseExpr =>
        normalizeSelectColumn(caseExpr.getSwitchExpr)
        caseExpr.getWhenClauses.asScala.foreach { whenClause =>
          normalizeSelectColumn(whenClause.getWhenExpr)
          normalizeSelectColumn(whenClause.getThenExpr)
        }
        normalizeSelectColumn(caseExpr.getElseExpr)
      // Column expressions that are where items go through where handling, so overrides such as
      // ParenthesisReducer reach them too.
      case whereClauseItem: WhereClauseItem => normalizeWhereClauseItem(whereClauseItem)
      case _: SelectColumn =>
    }

}
