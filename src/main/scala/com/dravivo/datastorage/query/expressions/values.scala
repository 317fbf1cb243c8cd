/*
 * Defines the value expressions of the query tree: constant literals, named parameters before and
 * after their value is bound, subqueries used as values, bitwise and power arithmetic, LOWER,
 * UPPER and REPLACE string functions, and the begin and end markers of a range parameter. A value
 * is bound through copyValue. An UnresolvedNamedParameter becomes a ResolvedNamedParameter that
 * carries the value, while a Literal stays a Literal. Composite nodes rebuild themselves in
 * mapChildren by passing each child through Transformer.transformNode. That way a rule reaches the
 * nested query of a subquery, all three REPLACE arguments and the parameter inside a range marker.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, LeafExpression}
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.plans.{Query, Select}

/**
 * A constant value.
 */
case class Literal(value: Any) extends LeafExpression with ValueExpr {
  /**
   * Returns a new Literal instead of changing this one, so every tree that shares the old literal
   * keeps the old value.
   */
  override def copyValue(newValue: Any): ValueExpr = Literal(newValue)

  /**
   * Renders the value as SQL literal text. null becomes NULL, and other non-string values go
   * through String.valueOf, so 42 prints as 42 and true as true.
   */
  override def toString: String = value match {
    case null => "NULL"
    // Each embedded single quote is doubled before wrapping, e.g. the value it's prints as
    // 'it''s'.
    case s: String => "'" + s.replace("'", "''") + "'"
    case other => String.valueOf(other)
  }
}

object Literal {
  /** The NULL literal. */
  val empty: Literal = Literal(null)

  /** The type of a value as it is held in a literal or parameter. */
  def dataTypeOf(value: Any): DataType = value match {
    // A null value is typed Nothing rather than Unknown, so NULL can be told apart from a value
    // whose class matches no case below.
    case null => DataTypes.Nothing
    case _: String => DataTypes.String()
    case _: java.lang.Boolean => DataTypes.Boolean
    // Byte, Short and Integer all collapse to the one Integer type; likewise Float joins Double as
    // Float below.
    case _: java.lang.Integer | _: java.lang.Short | _: java.lang.Byte => DataTypes.Integer
    case _: java.lang.Long => DataTypes.Long
    case _: java.lang.Double | _: java.lang.Float => DataTypes.Float
    // Java and Scala BigDecimal both map to Decimal, so callers need not convert between them
    // first.
    case _: java.math.BigDecimal | _: scala.math.BigDecimal => DataTypes.Decimal()
    case _: java.util.Date => DataTypes.DateTime
    // Arrays keep their element class at runtime, so only a byte array matches here; other arrays
    // fall through to Unknown.
    case _: Array[Byte] => DataTypes.Binary
    case _ => DataTypes.Unknown
  }
}

/**
 * A named parameter ($name) whose value is not known yet.
 */
case class UnresolvedNamedParameter(name: String) extends LeafExpression with NamedParameter {
  /**
   * An unbound parameter reports null as its value and Unknown as its type until copyValue
   * replaces it.
   */
  override def value: Any = null

  override def dataType: DataType = DataTypes.Unknown

  /**
   * Binding changes the class: the result is a ResolvedNamedParameter with the same name, so bound
   * and unbound parameters can be told apart by matching.
   */
  override def copyValue(newValue: Any): ValueExpr = ResolvedNamedParameter(name, newValue)

  /**
   * Both parameter classes print as $name, so the text shows neither whether a value is bound nor
   * what it is.
   */
  override def toString: String = "$" + name
}

/**
 * A named parameter with its value filled in.
 */
case class ResolvedNamedParameter(name: String, value: Any) extends LeafExpression with NamedParameter {
  /**
   * Rebinding keeps the name and replaces only the value.
   */
  override def copyValue(newValue: Any): ValueExpr = copy(value = newValue)

  override def toString: String = "$" + name
}

/**
 * A query used as a value or as the right side of IN / EXISTS.
 */
case class SubqueryExpr(select: Query) extends Expression {
  /**
   * The nested query is the only child, so tree walks descend into it.
   */
  override def children: Seq[TreeNode] = select :: Nil

  /**
   * Only a plain Select gives a type, that of its first projection; a Select without projections,
   * or a Union, gives Unknown.
   */
  override def dataType: DataType = select match {
    case s: Select => s.projections.headOption.map(_.dataType).getOrElse(DataTypes.Unknown)
    case _ => DataTypes.Unknown
  }

  override def toString: String = s"($select)"

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    // Rebuilds the wrapper around the transformed query; the context variant below does the same
    // while passing context, contextOp and rule through.
    SubqueryExpr(Transformer.transformNode(select, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    SubqueryExpr(Transformer.transformNode(select, context, contextOp, rule))
}

/** Bitwise AND of two integer operands. */
case class BitAnd(left: Expression, right: Expression) extends BinaryArithmetic("&") {
  /**
   * create builds a BitAnd over the given operands; BitOr, Power, Lower and Upper follow the same
   * pattern for their own class.
   */
  override protected def create(l: Expression, r: Expression): com.dravivo.datastorage.oqltree.expressions.BinaryExpression = BitAnd(l, r)
}

/** Bitwise OR of two integer operands. */
case class BitOr(left: Expression, right: Expression) extends BinaryArithmetic("|") {
  override protected def create(l: Expression, r: Expression): com.dravivo.datastorage.oqltree.expressions.BinaryExpression = BitOr(l, r)
}

/** left raised to the power right; always a floating point result. */
case class Power(left: Expression, right: Expression) extends BinaryArithmetic("^") {
  /**
   * Fixed to Float whatever the operand types, e.g. 2 ^ 3 with two Integer operands is still
   * Float.
   */
  override def dataType: DataType = DataTypes.Float

  override protected def create(l: Expression, r: Expression): com.dravivo.datastorage.oqltree.expressions.BinaryExpression = Power(l, r)
}

/** Lower case of a string. */
case class Lower(child: Expression) extends UnaryExpr("LOWER") {
  override protected def create(c: Expression): com.dravivo.datastorage.oqltree.expressions.UnaryExpression = Lower(c)
}

/** Upper case of a string. */
case class Upper(child: Expression) extends UnaryExpr("UPPER") {
  override protected def create(c: Expression): com.dravivo.datastorage.oqltree.expressions.UnaryExpression = Upper(c)
}

/** Replaces every occurrence of search in child by replacement. */
case class Replace(child: Expression, search: Expression, replacement: Expression) extends Expression {
  /**
   * Children are in the argument order REPLACE prints, and mapChildren transforms them in that
   * same order.
   */
  override def children: Seq[Expression] = Seq(child, search, replacement)

  /**
   * The result is always typed as a String, whatever the types of the arguments.
   */
  override def dataType: DataType = DataTypes.String()

  override def toString: String = s"REPLACE($child, $search, $replacement)"

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    Replace(Transformer.transformNode(child, rule), Transformer.transformNode(search, rule), Transformer.transformNode(replacement, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    Replace(Transformer.transformNode(child, context, contextOp, rule),
      Transformer.transformNode(search, context, contextOp, rule),
      Transformer.transformNode(replacement, context, contextOp, rule))
}

/**
 * Begin or end of a range parameter ([from, to] value of a named parameter).
 */
sealed trait RangeFn extends Expression {
  def parameter: NamedParameter

  /**
   * The parameter is the only child, so a rule that binds parameters also reaches the one inside a
   * range marker.
   */
  override def children: Seq[Expression] = Seq(parameter)

  /**
   * Takes the parameter's type, so it stays Unknown while the parameter is unresolved.
   */
  override def dataType: DataType = parameter.dataType
}

case class RangeBegin(parameter: NamedParameter) extends RangeFn {
  override def toString: String = s"RANGEBEGIN($parameter)"

  /**
   * Rebuilds a RangeBegin around the transformed parameter, keeping which end of the range it
   * marks; RangeEnd does the same below.
   */
  override def mapChildren(rule: Transformer.Rule): TreeNode = RangeBegin(Transformer.transformNode(parameter, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    RangeBegin(Transformer.transformNode(parameter, context, contextOp, rule))
}

case class RangeEnd(parameter: NamedParameter) extends RangeFn {
  override def toString: String = s"RANGEEND($parameter)"

  override def mapChildren(rule: Transformer.Rule): TreeNode = RangeEnd(Transformer.transformNode(parameter, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    RangeEnd(Transformer.transformNode(parameter, context, contextOp, rule))
}
