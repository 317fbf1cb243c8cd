/*
 * Parses OData query strings and resource paths into the model's expression tree with packrat
 * parser combinators, which allow the left-recursive rules below. Query options separated by "&"
 * are gathered into one QueryOperations value. Filter predicates descend through precedence
 * levels: and/or, then comparisons, then additive operators and function calls, then
 * multiplicative operators, then factors such as literals and navigation paths. Version-specific
 * parsers (expand, inlineCount, numeric, substring) are abstract, and the companion object picks
 * the v3 or v4 implementation.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.OperationToString._
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedODataVersion

import scala.language.implicitConversions
import scala.reflect.ClassTag
import scala.util.parsing.combinator._

trait ODataQueryParser extends JavaTokenParsers with PackratParsers {

  /**
   * Options may come in any order; when one repeats, as in "$top=5&$top=9", find keeps the first,
   * giving Top(5).
   */
  lazy val queryOperationDef: PackratParser[QueryOperations] = repsep(select | filter | orderBy | expand | top | skip | inlineCount, "&") ^^ {
    expressions =>
      // first query option of the requested type, if any
      def find[A: ClassTag]: Option[A] = expressions.collectFirst { case a: A => a }

      QueryOperations(find[Select],
        find[Filter],
        find[OrderByList],
        find[Expand],
        find[Top],
        find[Skip],
        find[InlineCount])
  }

  lazy val filter: PackratParser[Filter] = "$filter=" ~> predicate ^^ Filter

  lazy val select: PackratParser[Select] = "$select=" ~> selectItemList ^^ Select

  lazy val selectItemList: PackratParser[Seq[SelectItem]] = repsep(selectItem, ",")

  /**
   * wholeNumber accepts a leading minus sign, so "$top=-3" yields Top(-3); toLong throws
   * NumberFormatException for digits beyond the Long range.
   */
  lazy val top: PackratParser[Top] = "$top=" ~> wholeNumber ^^ { x => Top(x.toLong) }

  lazy val skip: PackratParser[Skip] = "$skip=" ~> wholeNumber ^^ { x => Skip(x.toLong) }

  def expand: PackratParser[Expand]

  def inlineCount: PackratParser[InlineCount]

  lazy val orderBy: PackratParser[OrderByList] = "$orderby=" ~> orderByList

  lazy val orderByList: PackratParser[OrderByList] = repsep(orderByItem, ",") ^^ OrderByList

  /**
   * Alternatives are tried in order, with bare navigation last, so "Name desc" gives
   * OrderByItem(Name, ascending = false) rather than stopping before the keyword.
   */
  lazy val orderByItem: PackratParser[OrderByItem] = navigation <~ "asc" ^^ { s => OrderByItem(s, ascending = true) } |
    navigation <~ "desc" ^^ { s => OrderByItem(s, ascending = false) } |
    navigation ^^ { s => OrderByItem(s, ascending = true) }

  /**
   * Empty parentheses "()" produce EmptyExp instead of failing.
   */
  lazy val predicateParentheses: PackratParser[Expression] = "(" ~> opt(predicate) <~ ")" ^^ { option => option.getOrElse(EmptyExp) }
  lazy val predicateListParentheses: PackratParser[Seq[Expression]] = "(" ~> predicateList <~ ")"

  /**
   * Left recursion, which packrat parsing supports, makes and/or left-associative; both share one
   * level, so neither binds tighter than the other.
   */
  lazy val predicate: PackratParser[Expression] =
  // OR, AND
    predicate ~ ((BinaryOperations.And | BinaryOperations.Or) ~ relExpression) ^^ {
      // The StringToOperation extractor turns the matched operator text back into its Operation.
      case l ~ (StringToOperation(operation: BinaryOperations.BinaryOperation) ~ r) => BinaryExp(operation, l, r)
    } |
    // other
    relExpression

  lazy val relExpression: PackratParser[Expression] =
  // >, <, >=, <=, ==, !=
    relExpression ~ ((BinaryOperations.Greater | BinaryOperations.Less | BinaryOperations.Equal | BinaryOperations.NotEqual
      | BinaryOperations.GreaterOrEqual | BinaryOperations.LessOrEqual) ~ expression) ^^ {
      case l ~ (StringToOperation(operation: BinaryOperations.BinaryOperation) ~ r) => BinaryExp(operation, l, r)
    } |
    // other
    expression

  /**
   * Function-call arguments are full predicates, and the calls sit at the additive level, so they
   * can be compared or combined like any operand.
   */
  lazy val expression: PackratParser[Expression] =
  // +, -
    expression ~ ((BinaryOperations.Plus | BinaryOperations.Minus) ~ termExpression) ^^ {
      case l ~ (StringToOperation(operation: BinaryOperations.BinaryOperation) ~ r) => BinaryExp(operation, l, r)
    } |
    // substringof, endswith, startswith
    substring |
    (((BinaryOperations.EndsWith | BinaryOperations.StartsWith) <~ "(") ~ predicate <~ ",") ~ predicate <~ ")" ^^ {
      // The first argument is bound as whole and the second as part.
      case StringToOperation(operation: BinaryOperations.BinaryOperation) ~ whole ~ part => BinaryExp(operation, whole, part)
    } |
    // length, year, month, day, hour, minute, second
    ((UnaryOperations.Length | UnaryOperations.Year | UnaryOperations.Month | UnaryOperations.Day |
      UnaryOperations.Hour | UnaryOperations.Minute | UnaryOperations.Second) <~ "(") ~ predicate <~ ")" ^^ {
      case StringToOperation(operation: UnaryOperations.UnaryOperation) ~ p => UnaryExp(operation, p)
    } |
    // other
    termExpression

  lazy val termExpression: PackratParser[Expression] =
  // *, /, %
    termExpression ~ ((BinaryOperations.Multiply | BinaryOperations.Division | BinaryOperations.Mod) ~ factor) ^^ {
      case a ~ (StringToOperation(operation: BinaryOperations.BinaryOperation) ~ b) => BinaryExp(operation, a, b)
    } |
      // Not
      factor

  /**
   * Not takes an additive expression rather than a comparison, so inside a comparison it negates
   * only the left operand. Literals come before navigation so that true, false, null and
   * datetime'...' are not read as property names.
   */
  lazy val factor: PackratParser[Expression] =
  // Not (boolean)
    (UnaryOperations.Not) ~> expression ^^ { x => UnaryExp(UnaryOperations.Not, x) } |
      numeric |
      booleanLit |
      stringLit |
      dateTimeLit |
      dateTimeOffsetLit |
      nullLit |
      navigation |
      predicateParentheses

  lazy val predicateList: PackratParser[Seq[Expression]] = repsep(predicate, ",")

  def numeric: PackratParser[Number]

  lazy val selectItem: PackratParser[SelectItem] =
    // "A/B/C" nests to the right: A wraps a select item for B, which wraps C.
    idn ~ ("/" ~> selectItem) ^^ { case p ~ s => NavigationPropertySelectItem(p, Some(s)) } | idn

  /**
   * any(...) is tried before deeper navigation, so "Items/any(x: ...)" becomes a lambda rather
   * than a property named any.
   */
  lazy val navigation: PackratParser[NavigationExpression] = idn ~ ("/" ~> (anyExpression | navigation)) ^^ {
    case property ~ nav =>
      NavigationProperty(property.value, nav)
  } | idn

  lazy val anyExpression: PackratParser[Any] = (("any(" ~> idn) <~ ":") ~ predicate <~ ")" ^^ {
    case property ~ exp => Any(LambdaVariable(property.value), exp)
  }

  /**
   * The leading "" skips whitespace, and the first character must not be '$', so option names such
   * as "$top" are never taken as identifiers.
   */
  lazy val idn: PackratParser[Property] = "" ~> rep1(acceptIf(c => c != '$' && Character.isJavaIdentifierStart(c))(c => s"identifier expected but `$c' found"),
    elem("identifier part", Character.isJavaIdentifierPart(_))) ^^ { list: List[Char] => Property(list mkString "") }

  /**
   * A doubled quote inside the literal stands for one quote: 'O''Neil' becomes O'Neil. The
   * possessive quantifiers stop the regex from backtracking.
   */
  lazy val stringLit: PackratParser[StringLiteral] =
    ("'" + """[^']*+(?:''[^']*+)*+""" + "'").r ^^ { s => StringLiteral(unescapedQuote(s.substring(1, s.length() - 1)))
    }

  private def unescapedQuote(string: String) = {
    string.replaceAll("''", "'")
  }

  /**
   * substring(9) drops the nine-character prefix "datetime'" and the closing quote.
   */
  lazy val dateTimeLit: PackratParser[DateTime] =
    "datetime'[^']*'+".r ^^ { s => DateTime(s.substring(9, s.length - 1))
    }

  /**
   * The prefix "datetimeoffset'" is fifteen characters long, and the value is still stored as a
   * DateTime.
   */
  lazy val dateTimeOffsetLit: PackratParser[DateTime] =
    "datetimeoffset'[^']*'+".r ^^ { s => DateTime(s.substring(15, s.length - 1))
    }

  lazy val nullLit: PackratParser[NullLiteral.type] =
    "null" ^^^ NullLiteral

  lazy val booleanLit: PackratParser[BooleanLiteral] =
    ("true" ^^^ true | "false" ^^^ false).map(BooleanLiteral)

  def substring: PackratParser[BinaryExp]

  /**
   * This implicit conversion lets Operation values appear directly as alternatives in the grammar.
   */
  implicit protected def operatorAsLiteral(op: Operation): Parser[String] = op.asString

  // resource path parsers:
  lazy val resourcePath: Parser[Seq[ResourcePathStep]] = "/" ~> repsep(resourcePathStep, "/") <~ opt("/")

  /**
   * "Orders(5)" carries the key predicate 5; a step without parentheses gets EmptyExp.
   */
  lazy val resourcePathStep: PackratParser[ResourcePathStep] =
    idn ~ opt(predicateParentheses) ^^ { case property ~ predicate =>
      ResourcePathStep(property.value, predicate.getOrElse(EmptyExp))
    }

  /**
   * This parser always succeeds, giving true only when "$count" is present.
   */
  lazy val countDef: Parser[Boolean] = opt("$count") ^^ { _.isDefined }
}

object ODataQueryParser {

  /**
   * Maps the published OData version to its singleton parser.
   */
  def apply(oDataVersion: ModelPublishedODataVersion): ODataQueryParser = {
    oDataVersion match {
      case ModelPublishedODataVersion.ODATA3 => ODataV3QueryParser
      case ModelPublishedODataVersion.ODATA4 => ODataV4QueryParser
    }
  }
}
