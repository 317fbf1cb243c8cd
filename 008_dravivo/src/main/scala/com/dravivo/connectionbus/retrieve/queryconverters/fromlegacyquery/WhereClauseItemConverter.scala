/*
 * Turns a legacy where-clause tree into storage Predicate expressions: WhereClause groups become
 * And or Or over their converted children, and each WhereTerm comparison becomes the matching
 * predicate class. The self-type supplies the convert overloads for columns and queries. The
 * implicit conversions let SelectColumn operands be passed straight into predicate constructors.
 * Recursion runs convert, then convertWithoutDeny, then convertWhereClause, which calls convert
 * again on each child.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause.WhereClauseOperatorType
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{
  And,
  Between,
  Check,
  EqualTo,
  Exists,
  GreaterThan,
  GreaterThanOrEqual,
  In,
  InSubquery,
  IsNull,
  LessThan,
  LessThanOrEqual,
  Like,
  Not,
  Or,
  Predicate,
  SubqueryExpr,
  UnequalTo
}
import com.dravivo.datastorage.query.plans.Select

import scala.jdk.CollectionConverters._

trait WhereClauseItemConverter {
  this: ConverterHelper =>

  /**
   * A null column becomes a null Expression instead of failing, so a missing right operand reaches
   * convertEqual's null case.
   */
  private implicit def convertSelectColumn(column: SelectColumn): Expression = {
    Option(column)
      .map(convert)
      .orNull
  }

  private implicit def convertSelectQuery(query: SelectQuery): Select = convert(query)

  /**
   * Negation is decided per item, so a negated child inside a group is wrapped in its own Not.
   */
  def convert(whereClauseItem: WhereClauseItem): Predicate = {
    if (whereClauseItem.mustDeny()) {
      new Not(convertWithoutDeny(whereClauseItem))
    } else {
      convertWithoutDeny(whereClauseItem)
    }
  }

  private implicit def convertWithoutDeny(whereClauseItem: WhereClauseItem): Predicate =
    whereClauseItem match {
      case w: WhereClause => convertWhereClause(w)
      case w: WhereTerm   => convertWhereTerm(w)
    }

  /**
   * Children go through convert, not convertWithoutDeny, so their deny flags are kept. AND picks
   * And, and every other operator type picks Or.
   */
  private[fromlegacyquery] def convertWhereClause(whereClause: WhereClause): Predicate = {
    val operands = whereClause.getItems.asScala
      .map { whereClauseItem => convert(whereClauseItem) }
      .toList
    val whereClauseOperatorType =
      whereClause.getWhereClauseOperatorType
    if (whereClauseOperatorType == WhereClauseOperatorType.AND) {
      And.attemptApply(operands)
    } else {
      Or.attemptApply(operands)
    }
  }

  /**
   * IS is handled only when the right side is a ValueNull, and BETWEEN only when it is a
   * ValueSequence. Any other combination throws a MatchError.
   */
  private[fromlegacyquery] def convertWhereTerm(whereTerm: WhereTerm) = {
    val (l, r) = (whereTerm.getLeftElementField, whereTerm.getRightElementField)
    whereTerm.getWhereTermOperatorType match {
      case WhereTermOperatorType.EQUAL            => convertEqual(l, r)
      case WhereTermOperatorType.NOT_EQUAL        => new UnequalTo(l, r)
      case WhereTermOperatorType.LESS             => new LessThan(l, r)
      case WhereTermOperatorType.GREATER          => new GreaterThan(l, r)
      case WhereTermOperatorType.LESS_OR_EQUAL    => new LessThanOrEqual(l, r)
      case WhereTermOperatorType.GREATER_OR_EQUAL => new GreaterThanOrEqual(l, r)
      case WhereTermOperatorType.IN               => convertIn(l, r)
      case WhereTermOperatorType.EXIST =>
        r match {
          // A subquery is wrapped as an expression. Any other right operand is converted
          // implicitly as a column.
          case subQuery: SubQuery => new Exists(new SubqueryExpr(subQuery.getQuery))
          case column             => new Exists(column)
        }
      case WhereTermOperatorType.LIKE => new Like(l, r)
      case WhereTermOperatorType.IS if r.isInstanceOf[ValueNull] =>
        new IsNull(l)
      case WhereTermOperatorType.BETWEEN if r.isInstanceOf[ValueSequence[_]] =>
        convertBetween(l, r.asInstanceOf[ValueSequence[Value]])
    }
  }

  private def convertEqual(l: SelectColumn, r: SelectColumn) =
    (l, r) match {
      // A selector compared with nothing becomes a plain check
      case (selector: SelectorLocation, null) => new Check(selector)
      case _                                  => new EqualTo(l, r)
    }

  /**
   * A null value list yields an In with an empty list. A ValueUnknown becomes a one-element list.
   * Any other column is treated as a subquery source.
   */
  private def convertIn(l: SelectColumn, r: SelectColumn) =
    r match {
      case sequence: ValueSequence[Value @unchecked] =>
        new In(
          l,
          Option(sequence.getValues)
            .map { values =>
              values.asScala.toList
                .map(convertSelectColumn)
            }
            .getOrElse(List())
        )
      case subQuery: SubQuery => new InSubquery(l, new SubqueryExpr(subQuery.getQuery))
      case vu: ValueUnknown   => new In(l, List(convert(vu)))
      case column             => new InSubquery(l, column)
    }

  private def convertBetween(testExpression: SelectColumn, beginAndEnd: ValueSequence[Value]) = {
    // The sequence must hold exactly two values, or this pattern throws a MatchError. For example,
    // [1, 10] gives Between(x, 1, 10).
    val List(begin, end) = beginAndEnd.asScala.toList
    new Between(testExpression, begin, end)
  }
}
