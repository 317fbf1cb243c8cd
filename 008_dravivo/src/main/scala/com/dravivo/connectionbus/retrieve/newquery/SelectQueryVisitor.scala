/*
 * Walks an OQL select-query tree depth-first, with null-tolerant visit methods that recurse into
 * nested queries, columns, FROM and JOIN clauses, where and having clauses, and CASE expressions.
 * Implementers override hooks such as visitTable, which does nothing here, to act on what is
 * reached; any visit method can also be overridden to change or stop descent.
 */
package com.dravivo.connectionbus.retrieve.newquery

import com.dravivo.connectionbus.retrieve.query.oql.{
  CaseExpr,
  FromClause,
  FromLocation,
  JoinClause,
  OrderByTerm,
  OrderByTerms,
  SelectColumn,
  SelectColumns,
  SelectQuery,
  SubQuery,
  WhereClause,
  WhereClauseItem,
  WhereTerm
}

import java.util.List
import scala.jdk.CollectionConverters._

trait SelectQueryVisitor {
  /**
   * Visits in this order: nested queries, columns, FROM, JOIN, WHERE, ORDER BY, group columns,
   * then HAVING. Group columns reuse visitSelectColumns and HAVING reuses visitWhere.
   */
  def visitSelectQuery(maybeSQ: SelectQuery): Unit =
    Option(maybeSQ).foreach { selectQuery =>
      this.visitSelectQueries(selectQuery.getSelectQueries)
      this.visitSelectColumns(selectQuery.getSelectColumns)
      this.visitFrom(selectQuery.getFrom)
      this.visitJoin(selectQuery.getJoin)
      this.visitWhere(selectQuery.getWhere)
      this.visitOrderBy(selectQuery.getOrderByTerms)
      this.visitSelectColumns(selectQuery.getGroupColumns)
      this.visitWhere(selectQuery.getHaving)
    }

  def visitSelectQueries(selectQueries: List[SelectQuery]): Unit =
    Option(selectQueries).foreach {
      _.asScala.foreach { maybeSQ =>
        this.visitSelectQuery(maybeSQ)
      }
    }

  def visitSelectColumns(selectColumns: SelectColumns): Unit =
    Option(selectColumns).foreach { columns =>
      columns.asScala.foreach { selectColumn =>
        this.visitSelectColumn(selectColumn)
      }
    }

  def visitFrom(fromClause: FromClause): Unit =
    Option(fromClause).foreach {
      _.getElements.asScala.foreach {
        // The match has only these two cases, so any other FROM element type throws a MatchError.
        case sq: SubQuery =>
          visitSelectQuery(sq.getQuery)
        case fl: FromLocation =>
          visitTable(fl.getName, Option(fl.getAlias))
      }
    }

  def visitJoin(joinClause: JoinClause): Unit =
    Option(joinClause).foreach {
      _.getElements.asScala.foreach { jce =>
        // The location and the condition are checked separately, so a join element lacking one
        // still has the other visited.
        Option(jce.getFromLocation).foreach { fl =>
          visitTable(fl.getName, Option(fl.getAlias))
        }
        Option(jce.getWhereClause).foreach { whereClause =>
          visitWhere(whereClause)
        }
      }
    }

  def visitTable(name: String, alias: Option[String]): Unit = {}

  def visitWhere(whereClause: WhereClause): Unit =
    Option(whereClause).foreach {
      _.getItems.asScala.foreach(visitWhereClauseItem)
    }

  /**
   * A nested WhereClause recurses, so grouped conditions are walked to any depth; a WhereTerm
   * visits both operands as columns.
   */
  def visitWhereClauseItem(whereClauseItem: WhereClauseItem): Unit =
    Option(whereClauseItem).foreach {
      case subWhere: WhereClause =>
        visitWhere(subWhere)
      case wt: WhereTerm =>
        visitSelectColumn(wt.getLeftElementField)
        visitSelectColumn(wt.getRightElementField)
    }

  def visitOrderBy(orderByTerms: OrderByTerms): Unit =
    Option(orderByTerms).foreach {
      _.forEach(visitOrderByTerm)
    }

  def visitOrderByTerm(term: OrderByTerm): Unit =
    visitSelectColumn(term.getField)

  def visitSelectColumn(selectColumn: SelectColumn): Unit = Option(selectColumn).foreach {
    case sq: SubQuery => visitSelectQuery(sq.getQuery)
    // Visits the switch, then each when/then pair in order, then else; null parts are skipped by
    // the Option guard.
    case ce: CaseExpr =>
      visitSelectColumn(ce.getSwitchExpr)
      ce.getWhenClauses.asScala.foreach { whenClause =>
        visitSelectColumn(whenClause.getWhenExpr)
        visitSelectColumn(whenClause.getThenExpr)
      }
      visitSelectColumn(ce.getElseExpr)
    case wci: WhereClauseItem =>
      visitWhereClauseItem(wci)
    case _ => // simple case, no subtree.
  }
}
