/*
 * Defines the operators and functions of OData $filter expressions as two closed families, binary
 * and unary, each listing its members in `all`, and renders them in three notations.
 * OperationToString maps each operator to its URI word and builds the reverse lookup from the
 * `all` lists, which parsing reaches through StringToOperation. OperationToXPathString gives the
 * XPath form, and OperationToODataString reuses the URI words for queries sent out. A new operator
 * must join its `all` list and every match, or parsing misses it or a match throws MatchError.
 */
package com.dravivo.integration.model.odata

/** An operator or function of an OData $filter expression. */
sealed trait Operation

object BinaryOperations {
  sealed trait BinaryOperation extends Operation

  case object And extends BinaryOperation
  case object Or extends BinaryOperation
  case object Equal extends BinaryOperation
  case object NotEqual extends BinaryOperation
  case object Greater extends BinaryOperation
  case object GreaterOrEqual extends BinaryOperation
  case object Less extends BinaryOperation
  case object LessOrEqual extends BinaryOperation
  case object Plus extends BinaryOperation
  case object Minus extends BinaryOperation
  case object Multiply extends BinaryOperation
  case object Division extends BinaryOperation
  case object Mod extends BinaryOperation
  // functions taking two arguments
  case object StartsWith extends BinaryOperation
  case object EndsWith extends BinaryOperation
  /** BinaryExp(Substring, part, whole): whole contains part. */
  case object Substring extends BinaryOperation

  /**
   * byString is built from this list, so an operator left out can still be written out but is
   * never parsed back.
   */
  val all: Seq[BinaryOperation] = Seq(And, Or, Equal, NotEqual, Greater, GreaterOrEqual, Less, LessOrEqual,
    Plus, Minus, Multiply, Division, Mod, StartsWith, EndsWith, Substring)
}

object UnaryOperations {
  sealed trait UnaryOperation extends Operation

  case object Not extends UnaryOperation
  case object Length extends UnaryOperation
  case object Year extends UnaryOperation
  case object Month extends UnaryOperation
  case object Day extends UnaryOperation
  case object Hour extends UnaryOperation
  case object Minute extends UnaryOperation
  case object Second extends UnaryOperation

  val all: Seq[UnaryOperation] = Seq(Not, Length, Year, Month, Day, Hour, Minute, Second)
}

/**
 * The operators as written in an OData URI (the words the parser reads), and back.
 */
object OperationToString {
  import BinaryOperations._
  import UnaryOperations._

  /**
   * Every word is distinct, e.g. GreaterOrEqual gives "ge" and Substring gives "substringof".
   */
  private def uriString(op: Operation): String = op match {
    case And => "and"
    case Or => "or"
    case Equal => "eq"
    case NotEqual => "ne"
    case Greater => "gt"
    case GreaterOrEqual => "ge"
    case Less => "lt"
    case LessOrEqual => "le"
    case Plus => "add"
    case Minus => "sub"
    case Multiply => "mul"
    case Division => "div"
    case Mod => "mod"
    case StartsWith => "startswith"
    case EndsWith => "endswith"
    case Substring => "substringof"
    case Not => "not"
    case Length => "length"
    case Year => "year"
    case Month => "month"
    case Day => "day"
    case Hour => "hour"
    case Minute => "minute"
    case Second => "second"
  }

  /**
   * The inverse of uriString over both lists, e.g. "eq" gives Equal. Keys are case-sensitive, so
   * "EQ" finds nothing; if two operators shared a word, toMap would keep only the later one.
   */
  private val byString: Map[String, Operation] =
    (BinaryOperations.all ++ UnaryOperations.all).map(op => uriString(op) -> op).toMap

  /**
   * The type parameter keeps the operator's exact subtype, so the overload below takes a function
   * for that subtype.
   */
  implicit class OperationAsString[O <: Operation](op: O) {
    def asString: String = uriString(op)

    /** The operator in another notation, given by toString. */
    def asString(toString: O => String): String = toString(op)
  }

  /**
   * Lets a parser match words directly: case StringToOperation(op) matches "and" but fails on an
   * unknown word.
   */
  object StringToOperation {
    def unapply(s: String): Option[Operation] = byString.get(s)
  }
}

/**
 * The operators and functions as written in an XPath constraint.
 */
object OperationToXPathString {
  import BinaryOperations._
  import UnaryOperations._

  implicit class BinaryOperationAsXPath(op: BinaryOperation) {
    def asXPathString: String = op match {
      case And => "and"
      case Or => "or"
      case Equal => "="
      case NotEqual => "!="
      case Greater => ">"
      case GreaterOrEqual => ">="
      case Less => "<"
      case LessOrEqual => "<="
      case Plus => "+"
      case Minus => "-"
      case Multiply => "*"
      case Division => "div"
      case Mod => "mod"
      case StartsWith => "starts-with"
      case EndsWith => "ends-with"
      case Substring => "contains"
    }
  }

  /**
   * Date parts become the -from-dateTime functions, e.g. Year becomes "year-from-dateTime".
   */
  implicit class UnaryOperationAsXPath(op: UnaryOperation) {
    def asXPathString: String = op match {
      case Not => "not"
      case Length => "length"
      case Year => "year-from-dateTime"
      case Month => "month-from-dateTime"
      case Day => "day-from-dateTime"
      case Hour => "hours-from-dateTime"
      case Minute => "minutes-from-dateTime"
      case Second => "seconds-from-dateTime"
    }
  }
}

/**
 * The operators as written in a query sent to a consumed OData service (OData 3 syntax).
 */
object OperationToODataString {
  /**
   * Calls the implicit class explicitly, so no import is needed here; Mod gives "mod", the same
   * word as in a URI.
   */
  val unaryToODataString: UnaryOperations.UnaryOperation => String = op => OperationToString.OperationAsString(op).asString

  val binaryOpToODataString: BinaryOperations.BinaryOperation => String = op => OperationToString.OperationAsString(op).asString
}
