/*
 * Translates a datastorage predicate tree into the where-clause objects of the oql package. The
 * public convert picks one method per predicate kind. And, Or and Not call convert again, so
 * nested predicates become nested WhereClause items, while comparisons become WhereTerm leaves.
 * Operands become SelectColumn or SubQuery through implicit conversions backed by the
 * ConverterHelper this trait must be mixed into. The literal lists of In and Between are packed
 * into a ValueSequence through createValue.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.tolegacyquery

import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query
import com.dravivo.datastorage.oqltree.types.{DataType,DataTypes}

trait OqlTreePredicateConverter {
  // The self-type supplies the convert overloads for expressions and subqueries that the two
  // implicit conversions below call.
  self: ConverterHelper =>

  /**
   * Lets Expression operands be passed straight to createWhereTerm; this convert resolves to the
   * helper's Expression overload, not the Predicate one below.
   */
  private implicit def convertExpr(expr: Expression): SelectColumn = convert(expr)

  private implicit def convertSubquery(sq: query.expressions.Subquery): SubQuery = convert(sq)

  import WhereClause.WhereClauseOperatorType
  import WhereTerm.WhereTermOperatorType

  /**
   * Dispatches on the runtime class of the predicate, and the result is a WhereClause for logical
   * nodes and a WhereTerm for comparisons.
   */
  def convert(predicate: query.expressions.Predicate): WhereClauseItem =
    predicate match {
      case p: query.expressions.Not              => convertNot(p)
      case p: query.expressions.In               => convertIn(p)
      case p: query.expressions.InSubquery       => convertInSubquery(p)
      case p: query.expressions.Exists           => convertExists(p)
      case p: query.expressions.IsNull           => convertIsNull(p)
      case p: query.expressions.IsNotNull        => convertIsNotNull(p)
      case p: query.expressions.And              => convertAnd(p)
      case p: query.expressions.Or               => convertOr(p)
      case p: query.expressions.EqualTo          => convertEqualTo(p)
      case p: query.expressions.LessThan         => convertLessThan(p)
      case p: query.expressions.LessThanOrEqual  => convertLessThanOrEqual(p)
      case p: query.expressions.GreaterThan      => convertGreaterThan(p)
      case p: query.expressions.GreaterThanOrEqual => convertGreaterThanOrEqual(p)
      case p: query.expressions.Like             => convertLike(p)
      case p: query.expressions.Between          => convertBetween(p)
      case _ => ???
    }

  private def createWhereTerm(opType: WhereTermOperatorType, left: SelectColumn, right: SelectColumn): WhereTerm =
    new WhereTerm(opType, left, right)

  /**
   * Chooses the value wrapper from the literal's declared type and casts the raw value to match,
   * so a value whose class differs from its dataType fails with a ClassCastException.
   */
  private def createValue(dataType: DataType, value: Any): Value =
    dataType match {
      case DataTypes.Boolean  => ValueBoolean.getInstance(value.asInstanceOf[Boolean])
      case DataTypes.DateTime => new ValueDate(value.asInstanceOf[java.util.Date])
      case _: DataTypes.Decimal => new ValueDecimal(value.asInstanceOf[java.math.BigDecimal])
      case DataTypes.Float    => new ValueFloat(value.asInstanceOf[Double])
      case DataTypes.Integer  => new ValueInt(value.asInstanceOf[Int])
      case DataTypes.Long     => new ValueInt(value.asInstanceOf[Long])
      case _: DataTypes.String => new ValueString(value.asInstanceOf[String])
      case DataTypes.Nothing  => ValueNull.getInstance()
      case _ => ???
    }
    
  /**
   * NOT is an AND clause with the deny flag set, holding only the converted child.
   */
  private[tolegacyquery] def convertNot(not: query.expressions.Not): WhereClause =
    (new WhereClause(WhereClauseOperatorType.AND)).setDeny(true).addItem(convert(not.child))

  /**
   * Every list element must be a literal, and the values enter the sequence in list order, so (1,
   * 2) yields a two-value sequence on the right of the IN term.
   */
  private[tolegacyquery] def convertIn(in: query.expressions.In): WhereTerm = {
    val sequence = new ValueSequence()
    in.list
      .map {
        case literal: query.expressions.Literal => createValue(literal.dataType, literal.value)
        case _ => ???
      }
      .foreach(sequence.addValue)
    createWhereTerm(WhereTermOperatorType.IN, in.value, sequence);
  }

  private[tolegacyquery] def convertInSubquery(inSubquery: query.expressions.InSubquery): WhereTerm =
    createWhereTerm(WhereTermOperatorType.IN, inSubquery.child, inSubquery.subquery)

  private[tolegacyquery] def convertExists(exists: query.expressions.Exists): WhereTerm =
    // EXIST has no left operand, so null is passed as the left column.
    createWhereTerm(WhereTermOperatorType.EXIST, None.orNull, exists.subquery)

  private[tolegacyquery] def convertIsNull(isNull: query.expressions.IsNull): WhereTerm =
    createWhereTerm(WhereTermOperatorType.IS, isNull.child, ValueNull.getInstance())

  /**
   * IS NOT NULL is a denied AND clause around a single IS NULL term.
   */
  private[tolegacyquery] def convertIsNotNull(isNotNull: query.expressions.IsNotNull): WhereClause =
    (new WhereClause(WhereClauseOperatorType.AND)).setDeny(true).
      addItem(createWhereTerm(WhereTermOperatorType.IS, isNotNull.child, ValueNull.getInstance()))
  
  /**
   * Both sides are converted recursively, so (a AND b) OR c becomes an OR clause whose first item
   * is an AND clause.
   */
  private[tolegacyquery] def convertAnd(and: query.expressions.And): WhereClause =
    (new WhereClause(WhereClauseOperatorType.AND)).addItems(convert(and.left), convert(and.right))

  private[tolegacyquery] def convertOr(or: query.expressions.Or): WhereClause =
    (new WhereClause(WhereClauseOperatorType.OR)).addItems(convert(or.left), convert(or.right))
  
  private[tolegacyquery] def convertEqualTo(equalTo: query.expressions.EqualTo): WhereTerm =
    createWhereTerm(WhereTermOperatorType.EQUAL, equalTo.left, equalTo.right)

  private[tolegacyquery] def convertLessThan(lessThan: query.expressions.LessThan): WhereTerm =
    createWhereTerm(WhereTermOperatorType.LESS, lessThan.left, lessThan.right)

  private[tolegacyquery] def convertLessThanOrEqual(lessThanOrEqual: query.expressions.LessThanOrEqual): WhereTerm =
    createWhereTerm(WhereTermOperatorType.LESS_OR_EQUAL, lessThanOrEqual.left, lessThanOrEqual.right)

  private[tolegacyquery] def convertGreaterThan(greaterThan: query.expressions.GreaterThan): WhereTerm =
    createWhereTerm(WhereTermOperatorType.GREATER, greaterThan.left, greaterThan.right)

  private[tolegacyquery] def convertGreaterThanOrEqual(greaterThanOrEqual: query.expressions.GreaterThanOrEqual): WhereTerm =
    createWhereTerm(WhereTermOperatorType.GREATER_OR_EQUAL, greaterThanOrEqual.left, greaterThanOrEqual.right)

  private[tolegacyquery] def convertLike(like: query.expressions.Like): WhereTerm =
    createWhereTerm(WhereTermOperatorType.LIKE, like.left, like.right)

  /**
   * Begin is added before end, and that order gives the two bounds of the BETWEEN term, so BETWEEN
   * 1 AND 5 yields the sequence 1, 5. Both bounds must be literals.
   */
  private[tolegacyquery] def convertBetween(between: query.expressions.Between): WhereTerm = {
    val sequence = new ValueSequence()
    Seq(between.begin, between.end)
      .map {
        case literal: query.expressions.Literal => createValue(literal.dataType, literal.value)
        case _ => ???
      }
      .foreach(sequence.addValue)
    createWhereTerm(WhereTermOperatorType.BETWEEN, between.value, sequence)
  }
}
