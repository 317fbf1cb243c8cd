/*
 * Expression text is parsed with Scala parser combinators into a tree of case classes, and that
 * tree is evaluated against a map of named values. parse builds the tree once; evaluate walks it
 * recursively, evaluating each node's children before the node itself. The private helpers decide
 * which operator case applies to which kinds of value. The Java-facing evaluate converts a plain
 * map into DravivoValues and unwraps the result, so one parsed tree can be evaluated again with
 * other variables.
 */
package com.dravivo.languages.mxexpressions

import com.dravivo.basis.value._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._
import scala.util.parsing.combinator.JavaTokenParsers

/**
 * An expression of the model's expression language in its plainest form: literals ('text', numbers, true, false,
 * empty), variables ($name) and their members ($name/Attribute), + - * on numbers (+ joins texts), comparisons
 * (= != < > <= >=), and, or, not(..) and parentheses.
 */
sealed trait MxExpression {

  /** The value in the given variables of a microflow scope. */
  def evaluate(context: Option[IContext], variables: Map[String, DravivoValue]): DravivoValue

  /** The plain value in the given variables (plain values, as a microflow's scope variables give them). */
  def evaluate(context: IContext, variables: java.util.Map[String, Object]): AnyRef =
    // Each map value is wrapped with DravivoValue(..), and a null context becomes None, so only
    // member reads fail without one. The final .get turns the result back into a plain value.
    evaluate(Option(context), variables.asScala.map { case (name, value) => name -> DravivoValue(value) }.toMap).get
}

object MxExpression {

  final case class Literal(value: DravivoValue) extends MxExpression {
    override def evaluate(context: Option[IContext], variables: Map[String, DravivoValue]): DravivoValue = value
  }

  final case class Variable(name: String, member: Option[String]) extends MxExpression {
    override def evaluate(context: Option[IContext], variables: Map[String, DravivoValue]): DravivoValue = {
      // A name missing from the map always throws. $$ in the interpolator writes a single dollar
      // sign, so for x the message reads Unknown variable '$x'.
      val value = variables.getOrElse(name, throw new DravivoRuntimeException(s"Unknown variable '$$$name'."))
      member match {
        case None => value
        case Some(attribute) => value match {
          case ObjectValue(obj, _) =>
            val ctx = context.getOrElse(throw new DravivoRuntimeException(s"Reading '$$$name/$attribute' needs a context."))
            // The attribute is read through the context and wrapped again, so $order/Total takes
            // part in arithmetic and comparisons like any literal.
            DravivoValue(obj.getValue[AnyRef](ctx, attribute))
          case EmptyValue => throw new DravivoRuntimeException(s"The variable '$$$name' is empty; '$attribute' cannot be read.")
          case _ => throw new DravivoRuntimeException(s"The variable '$$$name' holds no object; '$attribute' cannot be read.")
        }
      }
    }
  }

  final case class Not(operand: MxExpression) extends MxExpression {
    override def evaluate(context: Option[IContext], variables: Map[String, DravivoValue]): DravivoValue =
      BooleanValue(!truth(operand.evaluate(context, variables)))
  }

  final case class Binary(operator: String, left: MxExpression, right: MxExpression) extends MxExpression {
    override def evaluate(context: Option[IContext], variables: Map[String, DravivoValue]): DravivoValue = operator match {
      // The && and || operators short-circuit, so false and $missing gives false without an
      // unknown-variable error. Any side that is evaluated must be a boolean, or truth throws.
      case "and" => BooleanValue(truth(left.evaluate(context, variables)) && truth(right.evaluate(context, variables)))
      case "or" => BooleanValue(truth(left.evaluate(context, variables)) || truth(right.evaluate(context, variables)))
      case _ => apply(operator, left.evaluate(context, variables), right.evaluate(context, variables))
    }
  }

  private def truth(value: DravivoValue): Boolean = value match {
    case BooleanValue(b) => b
    case other => throw new DravivoRuntimeException(s"A boolean is expected, not '${other.get}'.")
  }

  private def number(value: DravivoValue): Option[java.math.BigDecimal] = value match {
    case LongValue(l) => Some(java.math.BigDecimal.valueOf(l))
    case DecimalValue(d) => Some(d)
    case _ => None
  }

  /**
   * Cases are tried in order. A + with text on either side joins texts first, so 'a' + 1 gives
   * 'a1'. Two longs stay long (3 * 4 gives 12) and overflow as Long arithmetic does. Any other
   * pair of numbers becomes BigDecimal, so 2 + 1.5 gives DecimalValue 3.5.
   */
  private def apply(operator: String, left: DravivoValue, right: DravivoValue): DravivoValue = (operator, left, right) match {
    case ("+", l: StringValue, r) => StringValue(l.value + text(r))
    case ("+", l, r: StringValue) => StringValue(text(l) + r.value)
    case ("+" | "-" | "*", LongValue(l), LongValue(r)) =>
      LongValue(operator match { case "+" => l + r case "-" => l - r case _ => l * r })
    case ("+" | "-" | "*", l, r) if number(l).isDefined && number(r).isDefined =>
      val (a, b) = (number(l).get, number(r).get)
      DecimalValue(operator match { case "+" => a.add(b) case "-" => a.subtract(b) case _ => a.multiply(b) })
    case ("=", l, r) => BooleanValue(same(l, r))
    case ("!=", l, r) => BooleanValue(!same(l, r))
    case ("<" | ">" | "<=" | ">=", l, r) =>
      val c = compare(l, r)
      BooleanValue(operator match { case "<" => c < 0 case ">" => c > 0 case "<=" => c <= 0 case _ => c >= 0 })
    case _ => throw new DravivoRuntimeException(s"The operator '$operator' does not apply to '${left.get}' and '${right.get}'.")
  }

  /**
   * Empty becomes "", so 'x' + empty gives 'x'.
   */
  private def text(value: DravivoValue): String = value match {
    case p: PrimitiveValue => p.mkString
    case EmptyValue => ""
    case other => String.valueOf(other.get)
  }

  /**
   * Objects are equal when their ids are equal. Numbers compare by value and ignore scale, so 2 =
   * 2.0 is true, which BigDecimal equality would make false. Any other pair uses case-class
   * equality, so 'a' = 1 is false rather than an error.
   */
  private def same(left: DravivoValue, right: DravivoValue): Boolean = (left, right) match {
    case (ObjectValue(l, _), ObjectValue(r, _)) => l.getId == r.getId
    case (l, r) if number(l).isDefined && number(r).isDefined => number(l).get.compareTo(number(r).get) == 0
    case (l, r) => l == r
  }

  /**
   * Only numbers, texts and date-times can be ordered. Texts use String.compareTo, which is
   * case-sensitive. Mixed kinds or empty throw.
   */
  private def compare(left: DravivoValue, right: DravivoValue): Int = (left, right) match {
    case (l, r) if number(l).isDefined && number(r).isDefined => number(l).get.compareTo(number(r).get)
    case (StringValue(l), StringValue(r)) => l.compareTo(r)
    case (DateTimeValue(l), DateTimeValue(r)) => l.compareTo(r)
    case _ => throw new DravivoRuntimeException(s"'${left.get}' and '${right.get}' cannot be compared.")
  }

  /** The expression of the text; a syntax error is a DravivoRuntimeException. */
  def parse(text: String): MxExpression = {
    val parser = new Grammar
    parser.parseAll(parser.expression, text) match {
      case parser.Success(expression, _) => expression
      case failure: parser.NoSuccess =>
        throw new DravivoRuntimeException(s"Cannot parse the expression '$text' at column ${failure.next.pos.column}: ${failure.msg}")
    }
  }

  private class Grammar extends JavaTokenParsers {
    def expression: Parser[MxExpression] = disjunction

    private def binary(operand: Parser[MxExpression], operators: Parser[String]): Parser[MxExpression] =
      // The left fold makes every level left-associative: 10 - 3 - 2 becomes Binary(-, Binary(-,
      // 10, 3), 2) and gives 5, not 9. Precedence comes from the nesting of the levels below: or
      // binds loosest, * binds tightest, so 1 + 2 * 3 gives 7.
      operand ~ rep(operators ~ operand) ^^ { case first ~ rest => rest.foldLeft(first) { case (l, op ~ r) => Binary(op, l, r) } }

    def disjunction: Parser[MxExpression] = binary(conjunction, "or\\b".r ^^ (_ => "or"))
    def conjunction: Parser[MxExpression] = binary(comparison, "and\\b".r ^^ (_ => "and"))
    /**
     * Longer operators are listed first so that <= is not read as < followed by =.
     */
    def comparison: Parser[MxExpression] = binary(sum, "!=" | "<=" | ">=" | "=" | "<" | ">")
    def sum: Parser[MxExpression] = binary(product, "+" | "-")
    def product: Parser[MxExpression] = binary(term, "*")

    /**
     * Alternatives are tried in order. The decimal pattern comes before the integer one, so 1.5 is
     * not cut off after the 1. A doubled quote inside a string stands for one quote: 'it''s' gives
     * it's. The \b after a keyword keeps a longer word that starts with it from matching.
     */
    def term: Parser[MxExpression] =
      ("not" ~> "(" ~> expression <~ ")") ^^ Not |
        "(" ~> expression <~ ")" |
        "$" ~> ident ~ opt("/" ~> ident) ^^ { case name ~ member => Variable(name, member) } |
        """'([^']|'')*'""".r ^^ (s => Literal(StringValue(s.substring(1, s.length - 1).replace("''", "'")))) |
        """-?\d+\.\d+""".r ^^ (d => Literal(DecimalValue(new java.math.BigDecimal(d)))) |
        """-?\d+""".r ^^ (l => Literal(LongValue(l.toLong))) |
        "true\\b".r ^^ (_ => Literal(BooleanValue(true))) |
        "false\\b".r ^^ (_ => Literal(BooleanValue(false))) |
        "empty\\b".r ^^ (_ => Literal(EmptyValue))
  }
}
