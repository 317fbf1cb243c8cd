package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{BinaryExpression, Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

/**
 * An expression that gives a boolean: a condition in WHERE, HAVING, ON or WHEN.
 */
trait Predicate extends Expression {
  override def dataType: DataType = DataTypes.Boolean
}

/**
 * A predicate over one child expression (IS NULL, EXISTS, ...).
 */
trait UnaryPredicate extends Predicate

/**
 * Marker for the leaves of a query that carry a value (literals, tokens, parameters).
 */
trait LeafExpr extends Expression

/**
 * A leaf that stands for a value.
 */
trait ValueExpr extends LeafExpr {
  def value: Any

  /** Returns the same kind of node holding the new value. */
  def copyValue(newValue: Any): ValueExpr

  override def dataType: DataType = Literal.dataTypeOf(value)
}

/**
 * A value that is passed to the database as a statement parameter.
 */
trait Parameter extends ValueExpr

/**
 * A parameter that is referred to by name ($name in OQL).
 */
trait NamedParameter extends Parameter {
  def name: String
}

/**
 * AND / OR over a list of predicates.
 */
abstract class LogicalOperator(val operator: String, val operands: List[Predicate]) extends Expression with Predicate {
  protected def create(ops: List[Predicate]): LogicalOperator

  override def children: Seq[Expression] = operands

  override def toString: String = operands.mkString("(", s" $operator ", ")")

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    create(Transformer.transformSeq(operands, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    create(Transformer.transformSeq(operands, context, contextOp, rule))
}

/**
 * Comparison of a left and a right operand (=, !=, <, LIKE, ...).
 */
abstract class BinaryComparison(val operator: String) extends BinaryExpression with Predicate {
  def withLeft(newLeft: Expression): BinaryComparison

  def withRight(newRight: Expression): BinaryComparison

  override def toString: String = s"$left $operator $right"
}

/**
 * Arithmetic on two operands. The result type is the widest numeric type of the operands.
 */
abstract class BinaryArithmetic(val operator: String) extends BinaryExpression {
  override def dataType: DataType = BinaryArithmetic.widest(left.dataType, right.dataType)

  override def toString: String = s"($left $operator $right)"
}

object BinaryArithmetic {
  private def rank(dt: DataType): Int = dt match {
    case DataTypes.Integer => 1
    case DataTypes.Long => 2
    case DataTypes.Float => 4
    case _: DataTypes.Decimal => 3
    case _ => 0
  }

  def widest(l: DataType, r: DataType): DataType = {
    // A string operand (e.g. concatenation with +) keeps the string type
    if (l.isInstanceOf[DataTypes.String] || r.isInstanceOf[DataTypes.String]) DataTypes.String()
    else if (rank(l) == 0 && rank(r) == 0 && l == DataTypes.DateTime) l
    else if (rank(l) >= rank(r)) l else r
  }
}

/**
 * A function or operator applied to one child, printed as NAME(child).
 */
abstract class UnaryExpr(val operator: String) extends UnaryExpression {
  override def dataType: DataType = child.dataType

  override def toString: String = s"$operator($child)"
}

/**
 * COUNT, SUM, AVG, MIN and MAX.
 */
abstract class AggregateExpr(val functionName: String, val distinct: Boolean) extends UnaryExpression {
  def copyAggregateExpr(c: Expression): AggregateExpr

  override def dataType: DataType = child.dataType

  override def toString: String = s"$functionName(${if (distinct) "DISTINCT " else ""}$child)"
}

/**
 * Parts of a date that DATEPART and DATEDIFF work on.
 */
sealed abstract class DatePartType(val name: String) {
  override def toString: String = name
}

object DatePartType {
  case object Year extends DatePartType("YEAR")
  case object Quarter extends DatePartType("QUARTER")
  case object Month extends DatePartType("MONTH")
  case object Dayofyear extends DatePartType("DAYOFYEAR")
  case object Day extends DatePartType("DAY")
  case object Week extends DatePartType("WEEK")
  case object Weekday extends DatePartType("WEEKDAY")
  case object Hour extends DatePartType("HOUR")
  case object Minute extends DatePartType("MINUTE")
  case object Second extends DatePartType("SECOND")
  case object Millisecond extends DatePartType("MILLISECOND")

  val values: List[DatePartType] = List(Year, Quarter, Month, Dayofyear, Day, Week, Weekday, Hour, Minute, Second, Millisecond)
}
