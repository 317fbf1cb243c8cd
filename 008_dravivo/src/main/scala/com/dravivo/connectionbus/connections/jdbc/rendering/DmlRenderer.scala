/*
 * Renders a tree of SQL plan and expression nodes into a SQL string and a list of bind parameters.
 * Each render case builds its text with the `sql` interpolator, which returns a function that
 * waits for the parent node. render applies that function to the node itself, so each nested
 * argument is rendered knowing its parent and can decide whether it needs parentheses. A literal
 * part ending in a backtick or a comma changes how the next argument is rendered. String and
 * datetime literals become "?" placeholders, with their values collected in the same order as the
 * text. Implementers supply quoteId.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering

import com.dravivo.connectionbus.connections.jdbc.rendering.ast.expressions._
import com.dravivo.connectionbus.connections.jdbc.rendering.ast.plans._
import com.dravivo.systemwideinterfaces.core.IDataType

trait DmlRenderer {

  /**
   * When a literal part of an sql string ends with one of these characters, it is dropped from the
   * output and picks how the next argument renders: "`" quotes a string as an identifier, and ","
   * joins a sequence with ", ".
   */
  val commands = Set("`", ",")

  implicit class SqlBuilder(val sc: StringContext) {
    /**
     * Taking the parent as a later argument means the enclosing node is only known once render
     * applies the result, so a nested BinaryExpression can be checked against it in needParens.
     */
    def sql(args: Any*): Any => (String, Seq[Any]) = parent =>
      handleStringExpression(sc.parts, args)(parent)
  }

  // Whether the child needs parentheses, given the parent expression's operator priority
  def needParens(parentExpression: Any, child: BinaryExpression): Boolean =
    parentExpression match {
      case p: BinaryExpression =>
        (p, child) match {
          // Examples: And(Or(a, b), c) renders as (a OR b) AND c. Any arithmetic inside arithmetic
          // is wrapped even at equal priority, so Add(a, Add(b, c)) gives a + (b + c).
          case (_: And, _: Or)                             => true
          case (_: BinaryArithmetic, _: BinaryArithmetic) => true
          case _                                           => false
        }
      case _ => false
    }

  /**
   * Renders one interpolated argument. Plain strings become text, some literals become bind
   * parameters, sequences are rendered element by element with the same parent, and any other
   * object goes back through render.
   */
  private def getExpressionResult(
      parent: Any,
      command: String,
      anyExpression: Any): (String, Seq[Any]) = {
    anyExpression match {
      case rawString: String =>
        command match {
          case "`" => (quoteId(rawString), Seq.empty)
          case _   => (rawString, Seq.empty)
        }
      case Literal(value, dataType) =>
        dataType match {
          // Only string and datetime values are bound as parameters. Other types are inlined
          // through toString, so a numeric Literal(5, ...) renders as 5.
          case IDataType.DataTypeEnum.String   => ("?", Seq(value))
          case IDataType.DataTypeEnum.Datetime => ("?", Seq(value))
          case IDataType.DataTypeEnum.Nothing  => ("null", Seq.empty)
          case _                               => (value.toString, Seq.empty)
        }
      // The parenthesized child is rendered without a parent, so it gets no further parentheses
      case e: BinaryExpression if needParens(parent, e) => sql"($e)"(null)
      // Each element sees the enclosing parent, not the sequence, so parenthesis checks are made
      // against the node that owns the list.
      case expressions: Seq[_] =>
        val (expressionStrings, params) = expressions
          .map(anyExpression => sql"$anyExpression"(parent))
          .unzip
        val separator = command match {
          case "," => ", "
          case _   => " "
        }
        (expressionStrings.mkString(separator), params.flatten)
      case other: AnyRef =>
        render(other)
    }
  }

  /**
    * Concatenate normalString and expressionString,
    * consider the following example.
    *
    *
    * StringContext(" , ", "").sql(values: _*)
    *
    * the variable "normalStrings" is
    *
    * Seq(" , ", "")
    *
    */
  private def handleStringExpression(normalStrings: Seq[String], args: Seq[Any])(
      parent: Any) = {

    def hasCommand(normalString: String): Boolean =
      commands.exists(normalString.endsWith(_))

    def getResult(normalString: String, arg: Any) = {
      // A part such as " AS `" gives the prefix " AS " and the command "`". A part with no marker
      // keeps all its text and an empty command, which renders strings raw and joins sequences
      // with spaces.
      val (prefixString, command) = if (hasCommand(normalString)) {
        (normalString.init, normalString.last.toString)
      } else (normalString, "")
      val (result, params) = getExpressionResult(parent, command, arg)
      (prefixString + result, params)
    }

    // A StringContext has one more part than it has arguments, so the last part is left out of the
    // zip and appended after the rendered pairs. Parameters are flattened in argument order, which
    // matches the order of the "?" placeholders in the text.
    val (exprStrings, params) = normalStrings.init
      .zip(args)
      .map { case (normalString, arg) => getResult(normalString, arg) }
      .unzip
    (exprStrings.mkString + normalStrings.last, params.flatten)
  }

  /**
   * Quotes table, column and alias names for the target dialect.
   */
  def quoteId(id: String): String
  def render(expr: Any): (String, Seq[Any]) = {

    val result = expr match {
      /**
        * Plan
        */
      case select: Select => sql"SELECT ,${select.children}"
      // Each clause renders its child plan first and then adds its keyword on a new line, so a
      // nested chain from Fetch down to Select comes out in SQL clause order.
      case From(children, child) =>
        sql"""$child
FROM $children"""
      case Where(condition, child) =>
        sql"""$child
WHERE $condition"""
      case GroupBy(children, child) =>
        sql"""$child
GROUP BY ,$children"""
      case Having(condition, child) =>
        sql"""$child
HAVING $condition"""
      case OrderBy(children, child) =>
        sql"""$child
ORDER BY ,$children"""
      case Offset(offsetExpr, child) =>
        sql"""$child
OFFSET $offsetExpr ROW"""
      case Fetch(fetchExpr, child) =>
        sql"""$child
FETCH NEXT $fetchExpr ROW ONLY"""
      case Table(name, alias) =>
        alias match {
          // For sql"`$name AS `$a" the parts are "`", " AS `" and "", which gives quoteId(name) +
          // " AS " + quoteId(a).
          case None    => sql"`$name"
          case Some(a) => sql"`$name AS `$a"
        }
      case Join(left, right, joinType, condition) =>
        condition match {
          case None =>
            sql"""$left
$joinType JOIN $right"""
          case Some(c) =>
            sql"""$left
$joinType JOIN $right ON $c"""
        }
      case JoinType.Inner => sql"INNER"
      case JoinType.Left  => sql"LEFT"
      case JoinType.Right => sql"RIGHT"
      case JoinType.Full  => sql"FULL OUTER"

      /**
        * Expression
        */
      case SortOrder(child, direction) =>
        direction match {
          case Ascending  => sql"$child ASC"
          case Descending => sql"$child DESC"
        }
      case Min(child)     => sql"MIN($child)"
      case Max(child)     => sql"MAX($child)"
      case Count(child)   => sql"COUNT($child)"
      case Average(child) => sql"AVG($child)"
      case Sum(child)     => sql"SUM($child)"

      case Not(child) => sql"NOT $child"
      case In(value, list) =>
        // A subquery is rendered without added parentheses. Other values are comma-joined inside
        // parentheses. An empty list fails at head.
        list.head match {
          case _: Subquery =>
            sql"$value IN $list"
          case _ => sql"$value IN (,$list)"
        }
      case IsNull(child)    => sql"$child IS NULL"
      case IsNotNull(child) => sql"$child IS NOT NULL"

      // Passing the literal through the interpolator reaches getExpressionResult's Literal case,
      // which is matched before its AnyRef fallback, so render is not called again.
      case _: Literal => sql"$expr"

      case Attribute(name, table) =>
        table match {
          case None    => sql"`$name"
          case Some(t) => sql"`$t.`$name"
        }

      case Star(table) =>
        table match {
          case None    => sql"*"
          case Some(t) => sql"`$t.*"
        }

      case Alias(child, name)    => sql"$child AS `$name"
      case Add(left, right)      => sql"$left + $right"
      case Subtract(left, right) => sql"$left - $right"
      case Multiply(left, right) => sql"$left * $right"
      case Divide(left, right)   => sql"$left / $right"
      case Remainder(left, right) =>
        sql"$left % $right"

      /**
        * Math expression
        */
      case Round(child, length) => sql"ROUND($child, $length)"

      /**
        * String expression
        */
      case Substring(child, startPosition, length) =>
        length match {
          case None =>
            sql"SUBSTRING($child FROM $startPosition)"
          case Some(l) =>
            sql"SUBSTRING($child FROM $startPosition FOR $l)"
        }
      case Length(child) => sql"LENGTH($child)"
      case And(left, right) =>
        sql"$left AND $right"
      case Or(left, right) =>
        sql"$left OR $right"

      /**
        * Condition expression
        */
      case EqualTo(left, right) => sql"$left = $right"
      case LessThan(left, right) =>
        sql"$left < $right"
      case LessThanOrEqual(left, right) =>
        sql"$left <= $right"
      case GreaterThan(left, right) =>
        sql"$left > $right"
      case GreaterThanOrEqual(left, right) =>
        sql"$left >= $right"
      case Like(left, right) =>
        sql"$left LIKE $right"

      case Case(switch, whens, elseValue) =>
        (switch, elseValue) match {
          case (None, None) =>
            sql"CASE $whens END"
          case (Some(s), None) =>
            sql"CASE $s $whens END"
          case (None, Some(e)) =>
            sql"CASE $whens ELSE $e END"
          case (Some(s), Some(e)) =>
            sql"CASE $s $whens ELSE $e END"
        }
      case When(when, thenDo) => sql"WHEN $when THEN $thenDo"

      /**
        * Cast expression
        */
      case Cast(child, sqlType, _) => sql"CAST($child AS $sqlType)"

      /**
        * Coalesce expression
        */
      case Coalesce(children) => sql"COALESCE(,$children)"

      // Node types not listed above, and null, end here with an IllegalArgumentException that
      // names the class when there is one.
      case _ =>
        throw new IllegalArgumentException(
          s"Invalid expression ${if (expr == null) s": $expr"
          else s"[${expr.getClass}]: $expr"}")
    }
    // The node itself is passed as the parent, so its direct arguments are the children that
    // needParens checks.
    result(expr)
  }
}
