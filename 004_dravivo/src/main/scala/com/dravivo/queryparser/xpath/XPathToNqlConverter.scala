/*
 * Translates a parsed MxPath query into an NQL `Select` tree, with the companion object offering
 * each stage (parse, optimize, math-operator check, convert) as a function so callers can chain
 * them. The converter picks a main table and projection from the path, then turns bracketed
 * predicates into `Where` conditions, inner joins for multi-step paths, and `IN`/`EXISTS`
 * subqueries for long-path predicates. Every generation step returns a private `Result` that
 * carries the produced value together with the joins and extra predicates it needed; `flatMap` and
 * `sequence` merge these in evaluation order. Alias names come from one mutable generator per
 * converter instance, so names taken during one conversion stay taken for any later conversion by
 * the same instance.
 */
package com.dravivo.queryparser.xpath

import java.math.BigDecimal
import java.util.Locale

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.connectionbus.ConnectionBusConstants
import com.dravivo.datastorage.exception.LimitedXPathViolationException
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.expressions.{ Literal, _ }
import com.dravivo.connectionbus.util.TimeZones
import com.dravivo.datastorage.query.expressions.DatePartType._
import com.dravivo.datastorage.xpath._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.StringUtils

object XPathToNqlConverter {

  /**
   * Each access to this member builds a fresh AST builder and returns its build method as a
   * function.
   */
  def parseXPath: String => MxPathQuery = {
    val builder = new MxPathASTBuilder()
    builder.buildMxPathQueryAST
  }

  def optimize(model: Model): MxPathQuery => MxPathQuery = {
    val optimizer = new XPathQueryOptimizer(model)
    optimizer.optimize
  }

  /**
   * Returns a pass-through function: a query with a math expression throws when prevention is
   * enforced, otherwise it is logged as a warning and returned unchanged.
   */
  def verifyForMathematicalOperators(enforcePrevention: Boolean, logger: ILogNode): MxPathQuery => MxPathQuery = {
    xpath => {
      if (xpath.pathExpr.containsMathExpr) {
        val msg = s"Mathematical operators are not allowed in Limited XPath queries. Query: $xpath"
        if (enforcePrevention) {
          throw new LimitedXPathViolationException(msg)
        }
        logger.warn(msg)
      }
      xpath
    }
  }

  /**
   * One converter is created per call here, and the returned function reuses it, so repeated
   * conversions through that function share its alias state.
   */
  def convertToNql(asConstraintQuery: Boolean, dravivo10Behavior: Boolean): MxPathQuery => Select = {
    val converter = new XPathToNqlConverter(asConstraintQuery, dravivo10Behavior)
    converter.convert
  }

  implicit class TableEx(table: Table) {
    /**
     * Keeps the text after the last "/", e.g. "Module/Entity" gives "Entity"; a name without "/"
     * has lastIndexOf -1, so drop(0) keeps it whole.
     */
    def shortName: String = table.name.drop(table.name.lastIndexOf("/") + 1)
    def withoutPath: Table = table.copy(name = shortName)
    /**
     * An alias equal to the table name is dropped rather than stored, so the table is referenced
     * by its plain name.
     */
    def withAlias(alias: String): Table = if (alias == table.name) { table.copy(alias = None) } else { table.copy(alias = Some(alias)) }
  }

  /**
   * Looked up with lift, so an unknown operator gives None and the caller decides whether to try
   * another table or throw.
   */
  private val comparisonOperator: PartialFunction[String, (Expression, Expression) => BinaryComparison] = {
    case "<"  => LessThan
    case "="  => EqualTo
    case ">"  => GreaterThan
    case "!=" => UnequalTo
    case "<=" => LessThanOrEqual
    case ">=" => GreaterThanOrEqual
  }

  private val arithmeticOperator: PartialFunction[String, (Expression, Expression) => BinaryArithmetic] = {
    case "*"   => Multiply
    case "+"   => Add
    case "-"   => Subtract
    case "div" => Divide
    case "mod" => Remainder
  }

}

/**
 * The Query Converter translates MxPath queries to NQL queries.
 *
 */
class XPathToNqlConverter(parseQueryAsConstraintQuery: Boolean, dravivo10Behavior: Boolean) {
  import XPathToNqlConverter._

  /**
   * In normal mode the first request for a name returns that name itself and reserves it; later
   * requests for it, and every request in constraint mode, go to the default generator.
   */
  private val aliasGenerator: AliasGenerator = new AliasGenerator {
    private val defaultGenerator: AliasGenerator = AliasGenerator.default("x")
    // The aggregate function names start out reserved, so aliases requested with those names
    // always come from the default generator.
    private var namesAlreadyInUse: Set[String] = Set("COUNT", "SUM", "AVG", "MIN", "MAX")

    override def next(name: String): String = {
      if (!parseQueryAsConstraintQuery && !namesAlreadyInUse(name)) {
        namesAlreadyInUse += name
        name
      } else {
        defaultGenerator.next(name)
      }
    }
  }

  def convert(xpath: MxPathQuery): Select = {
    // Rewrites the path to start at the given (possibly aliased) table and drops the final member,
    // since that member is projected rather than tested; joins needed by the predicates go into
    // the From clause.
    def generateQuery(table: Table, steps: PathStep, projections: Seq[Expression]): Select = {
      val predicateResult = generatePathPredicate(table, steps.replaceTableName(table).withoutLastMember).map(_.map(Where))
      Select(projections: _*)
        .from(From(List(table), predicateResult.joins))
        .where(predicateResult.value)
    }

    val originalStep = PathStep(xpath.pathExpr)
    // All predicates are gathered onto one step here, and every later decision (table, projection,
    // subquery) reads this transformed step, not the original.
    val step = originalStep.transformToSingleStepWithPredicates()
    // The main table requests its alias before the aggregate and the subquery do, so in normal
    // mode it gets its own name as alias.
    val mainTable = determineTable(step)
    // An aggregate wraps the projected member, or the id column when the path names no member;
    // e.g. COUNT over a path without a member counts ids, which applyAggregate marks as distinct.
    val projection: Option[Expression] = xpath.aggregateFunction.map { fn =>
      applyAggregate(fn, determineProjection(step, mainTable).getOrElse(idAttr(mainTable)))
    }.orElse {
      determineProjection(step, mainTable)
    }
    // Constraint queries always select the whole row of the main table and ignore any projection
    // or aggregate.
    if (parseQueryAsConstraintQuery) {
      generateQuery(mainTable, step, Seq(Star(mainTable.aliasOrName)))
    } else if (step.hasLongPathPredicates && !step.hasOnlyNotPredicate) {
      val subqueryTable = mainTable.withAlias(aliasGenerator.next(mainTable.name))
      val subquerySelect = generateQuery(subqueryTable, step, Seq(idAttr(subqueryTable)))
      Select(projection.getOrElse(Star(mainTable.aliasOrName)))
        .from(mainTable)
        .where(InSubquery(idAttr(mainTable), SubqueryExpr(subquerySelect)))
    } else {
      generateQuery(mainTable, step, Seq(projection.getOrElse(Star(mainTable.aliasOrName))))
    }
  }

  private def applyAggregate(fn: AggregateFunction, attr: Attr): Expression = {
    // Distinct aggregation is used only when the attribute path ends with "/" plus the id
    // constant, i.e. when the id column is aggregated.
    val shouldDistinct: Boolean = attr.name.endsWith("/" + ConnectionBusConstants.ID)
    Alias(fn match {
      case AggregateFunction.AVG   => Average(attr, shouldDistinct)
      case AggregateFunction.COUNT => Count(attr, shouldDistinct)
      case AggregateFunction.MAX   => Max(attr, shouldDistinct)
      case AggregateFunction.MIN   => Min(attr, shouldDistinct)
      case AggregateFunction.SUM   => Sum(attr, shouldDistinct)
    }, aliasGenerator.next(fn.toString))
  }

  private def determineTable(pathStep: PathStep): Table = {
    Table(pathStep.tableName).withAlias(aliasGenerator.next(pathStep.tableName))
  }

  private def idAttr(table: Table): Attr = attr(table, ConnectionBusConstants.ID)

  /**
   * Attribute references have the form "<alias or table name>/<member>", which is how members are
   * tied to a specific table or join.
   */
  private def attr(table: Table, name: String): Attr = Attr(table.aliasOrName + "/" + name)

  private def determineProjection(pathStep: PathStep, table: Table): Option[Attr] = pathStep.memberName.map(attr(table, _))

  /**
   * Dispatches on the expression kind; a None result means no condition at all, which
   * And/Or.maybeApply drop when combining siblings.
   */
  private def generatePredicate(table: Table, expr: Expr, mayHaveLpPredicates: Boolean = true): Result[Option[Predicate]] = expr match {
    // Nested "and" chains are flattened first, so (a and b) and c yields one And over three
    // predicates instead of nested Ands.
    case BinaryExpr("and", lhs, rhs) =>
      for {
        expressions <- flattenBinaryExpr("and", lhs, rhs).map(generatePredicate(table, _, mayHaveLpPredicates)).sequence
      } yield And.maybeApply(expressions.flatten)
    // Each "or" branch may become an IN subquery of its own, since a long-path predicate inside an
    // "or" cannot be expressed as joins shared by all branches.
    case BinaryExpr("or", lhs, rhs) =>
      for {
        expressions <- flattenBinaryExpr("or", lhs, rhs).map(generatePredicateOrInSubquery(table, _, mayHaveLpPredicates, true)).sequence
      } yield Or.maybeApply(expressions.flatten)
    case BinaryExpr(operator, lhs, rhs) =>
      for {
        left <- generateExpression(table, lhs)
        right <- generateExpression(table, rhs)
      } yield Some(handleNullComparison(toBinaryPredicate(operator)(left, right)))
    case path: PathExpr =>
      generatePathPredicate(table, PathStep(table, path))
    case func: FunctionCallExpr =>
      toFunctionPredicate(table, func.functionName, func.parameters, mayHaveLpPredicates)
    // With dravivo10Behavior a null literal yields a condition that is always false; without it
    // the literal adds no condition.
    case LiteralExpr(null) if dravivo10Behavior =>
      falseResult // NULL literals in predicate position are treated as 'false'
    case LiteralExpr(null) =>
      Result(None)
    case _ =>
      throw new RuntimeException(s"Unexpected expression in predicate position: $expr")
  }

  private def flattenBinaryExpr(operator: String, lhs: Expr, rhs: Expr): List[Expr] = {
    @scala.annotation.tailrec
    def loop(todo: List[Expr], acc: List[Expr]): List[Expr] = todo match {
      case BinaryExpr(`operator`, lhs, rhs) :: tail => loop(lhs :: rhs :: tail, acc)
      case head :: tail => loop(tail, head :: acc)
      case Nil => acc.reverse
    }
    loop(List(lhs, rhs), Nil)
  }

  /**
   * Long-path predicates here become a subquery over the table's short name with a fresh alias,
   * tied to the outer row by equal ids; "or" branches use IN, "not" uses EXISTS. Otherwise the
   * predicate is generated in place.
   */
  private def generatePredicateOrInSubquery(
      table: Table,
      expr: Expr,
      mayHaveLpPredicates: Boolean,
      useInOverExists: Boolean
  ): Result[Option[Predicate]] = {
    val step = ExprStep(expr)
    val hasLongPathPredicates = mayHaveLpPredicates && step.hasLongPathPredicates
    if (hasLongPathPredicates && !step.hasOnlyNotPredicate) {

      val subqueryTable = table.withoutPath.withAlias(aliasGenerator.next(table.shortName))
      val result = generatePredicate(subqueryTable, expr)

      val outerId = idAttr(table)
      val innerId = idAttr(subqueryTable)

      val matchCond = EqualTo(innerId, outerId)
      // The id match comes first, then predicates that came out of the inner joins, then the
      // predicate itself, all combined by one And.
      val predicates = matchCond +: (result.predicates ++ result.value)
      val whereClause = Where(And.attemptApply(predicates))

      val subqueryExpr = SubqueryExpr(
        Select(innerId).from(From(List(subqueryTable), result.joins)).where(whereClause)
      )
      Result(Some(if (useInOverExists) InSubquery(outerId, subqueryExpr) else Exists(subqueryExpr)))
    } else {
      // Passes on whether long-path predicates were found, so when none are found nested levels
      // stay inline and never build subqueries.
      generatePredicate(table, expr, hasLongPathPredicates)
    }
  }

  /**
   * Generates value-producing expressions; a path inside an expression yields an attribute, and a
   * variable stays an unresolved named parameter to be bound later.
   */
  private def generateExpression(table: Table, expr: Expr): Result[Expression] = expr match {
    case path: PathExpr =>
      generatePathExpression(table, PathStep(table, path))
    case UnaryExpr(e) =>
      for {
        expression <- generateExpression(table, e)
      } yield toUnaryMinus(expression)
    case LiteralExpr(value) =>
      Result(toValueExpression(value))
    case func: FunctionCallExpr =>
      toFunctionExpression(table, func.functionName, func.parameters)
    case VariableExpr(name) =>
      Result(UnresolvedNamedParameter(name))
    case BinaryExpr(operator, lhs, rhs) =>
      toBinaryExpression(table, operator, lhs, rhs)
    case _ =>
      throw new RuntimeException(s"Unexpected predicate in expression position: $expr")
  }

  private def toBinaryPredicate(operator: String)(left: Expression, right: Expression): Predicate = {
    comparisonOperator.lift(operator) match {
      case Some(op) => op(left, right)
      case None     => throw new RuntimeException(s"Unsupported operator '$operator' in predicate position'")
    }
  }

  /**
   * Matches Literal.empty on either side, e.g. x = empty becomes IsNull(x) and empty != x becomes
   * IsNotNull(x); other predicates pass through.
   */
  private def handleNullComparison(predicate: Predicate): Predicate = predicate match {
    case EqualTo(lhs, Literal.empty)            => IsNull(lhs)
    case EqualTo(Literal.empty, rhs)            => IsNull(rhs)
    case UnequalTo(lhs, Literal.empty)          => IsNotNull(lhs)
    case UnequalTo(Literal.empty, rhs)          => IsNotNull(rhs)
    case other                                  => other
  }

  /**
   * Negative numeric literals are folded, so -5 becomes Literal(-5) rather than
   * UnaryMinus(Literal(5)); other expressions get a UnaryMinus node.
   */
  private def toUnaryMinus(expr: Expression): Expression = expr match {
    case Literal(value: Long)       => Literal(-value)
    case Literal(value: BigDecimal) => Literal(value.negate())
    case other                      => UnaryMinus(other)
  }

  private def toBinaryExpression(table: Table, operator: String, left: Expr, right: Expr): Result[Expression] = {
    // Arithmetic operators are tried first, then comparisons, then and/or; "and"/"or" in
    // expression position need both operands to be predicates.
    val binOp = arithmeticOperator.lift(operator) match {
      case Some(op) => op
      case None => comparisonOperator.lift(operator) match {
        case Some(op) => op
        case None => operator match {
          case "and" => logicalExpression(And.attemptApply)
          case "or"  => logicalExpression(Or.attemptApply)
          case _ => throw new RuntimeException(s"Unsupported operator $operator in expression: $left $operator $right")
        }
      }
    }

    for {
      l <- generateExpression(table, left)
      r <- generateExpression(table, right)
    } yield binOp(l, r)
  }

  private def logicalExpression(create: List[Predicate] => Predicate): (Expression, Expression) => Predicate = (l: Expression, r: Expression) =>
    (l, r) match {
      case (l: Predicate, r: Predicate) => create(List(l, r))
      case _ => throw new RuntimeException(s"Unsupported operands $l, $r for logical operator")
    }

  /**
   * A multi-step path joins its way to the last table and references the last member, or the id
   * when there is none; a single-step path is used as a raw attribute.
   */
  private def generatePathExpression(table: Table, step: PathStep): Result[Attr] = {
    if (step.hasNextStep) {
      generateJoinsWithPredicates(table, step).map { t =>
        attr(t, step.lastStep.memberName.getOrElse(ConnectionBusConstants.ID))
      }
    } else {
      Result(Attr(step.path))
    }
  }

  /**
   * Turns a path into a condition: predicates from the joins plus a Check on the final member are
   * folded into the value, and the predicate list is cleared so callers do not add them a second
   * time; joins are kept.
   */
  private def generatePathPredicate(table: Table, step: PathStep): Result[Option[Predicate]] = {
    val result = generateJoinsWithPredicates(table, step)
    val qual = result.map { t =>
      val memberPredicate = step.lastStep.memberName.map(n => Check(attr(t, n)))
      And.maybeApply(result.predicates ::: memberPredicate.toList)
    }
    qual.copy(predicates = Nil)
  }

  /**
   * Splits the path wherever a step carries predicates, gives each segment a table, and connects
   * them by inner joins; the last table is the value, and each segment's predicates are generated
   * against its own table.
   */
  private def generateJoinsWithPredicates(table: Table, step: PathStep): Result[Table] = {
    def generateTablesWithPredicates(table: Table, step: PathStep): List[(Table, List[Expr])] = {
      val splittedOnPredicates = step.splitOnPredicates

      val tables = splittedOnPredicates
        .foldLeft(List.empty[Table]) { (acc, steps) =>
          // Each segment is rewritten to start at the previous segment's table alias, so paths
          // chain through the aliases.
          val pathSteps = acc.headOption.map(steps.replaceTableName(_)).getOrElse(steps)
          val tablePath = pathSteps.withoutLastMember.path
          // A segment whose path is the given table's alias reuses that table; filterNot below
          // keeps it out of the join list.
          val destination = if (tablePath == table.aliasOrName) {
            table
          } else {
            Table(tablePath).withAlias(aliasGenerator.next(pathSteps.lastStep.tableName))
          }
          destination :: acc
        }.reverse

      tables zip splittedOnPredicates.map(_.lastStep.predicates)
    }

    val tablesWithPredicates = generateTablesWithPredicates(table, step)

    val result = Result(
      value = tablesWithPredicates.last._1,
      joins = tablesWithPredicates
        .map(_._1)
        .filterNot(_ == table)
        .map(Join(JoinType.Inner, _))
    )

    val predicatesResult = (for {
      (table, predicates) <- tablesWithPredicates
      predicate <- predicates
    } yield {
      generatePredicate(table, predicate)
    }).sequence

    // Nested joins are appended after this path's own joins, and nested predicate values are
    // flattened into the predicate list next to their own extra predicates.
    result.withJoins(predicatesResult.joins).withPredicates(predicatesResult.predicates ::: predicatesResult.value.flatten)
  }

  private def toValueExpression(value: Any): Expression = value match {
    // Strings wrapped in "[%" and "%]" become tokens; other strings are XML-unescaped into
    // literals.
    case str: String if str.startsWith("[%") && str.endsWith("%]") => Token(str) // XPath tokens
    case str: String => Literal(StringUtils.unescapeXml(str))
    case _ => Literal(value)
  }

  private def toFunctionPredicate(
    table: Table,
    functionName: String,
    exprs: List[Expr],
    mayHaveLpPredicates: Boolean
  ): Result[Option[Predicate]] = {
    val bf = booleanFunction(table, exprs, mayHaveLpPredicates)
    functionName.toLowerCase(Locale.ROOT) match {
      // Matching against the partial function applies it and binds its result when the name is
      // defined.
      case bf(predicates) => predicates
      case _ => throw new RuntimeException(s"Unsupported function '$functionName' in predicate position'")
    }
  }

  private def booleanFunction(table: Table, exprs: List[Expr], mayHaveLpPredicates: Boolean=true): PartialFunction[String, Result[Option[Predicate]]] = {
    // The LIKE functions escape the literal and add wildcards; e.g. contains(Name, 'a_b') gives
    // LIKE '%a\_b%'.
    case "ends-with" => withLocationAndLiteralExpressions(exprs, "ends-with") {
      (l: PathExpr, v: Any) => {
        for (e <- generateExpression(table, l)) yield Some(Like(e, Literal("%" + escapeLikeValue(v))))
      }
    }
    case "starts-with" => withLocationAndLiteralExpressions(exprs, "starts-with") {
      (l: PathExpr, v: Any) => {
        for (e <- generateExpression(table, l)) yield Some(Like(e, Literal(escapeLikeValue(v) + "%")))
      }
    }
    case "contains" => withLocationAndLiteralExpressions(exprs, "contains") {
      (l: PathExpr, v: Any) => {
        for (e <- generateExpression(table, l)) yield Some(Like(e, Literal("%" + escapeLikeValue(v) + "%")))
      }
    }
    case "not" => withSingleExpression(exprs, "not") {
      // not() goes through the subquery path with EXISTS and negates the result; a missing inner
      // condition stays missing rather than becoming Not of nothing.
      e => generatePredicateOrInSubquery(table, e, mayHaveLpPredicates, false).map(p => p.map { case p => Not(p) } )
    }
    case "true" => withoutExpression(exprs, "true") {
      // Constant predicates are built as comparisons of literals, true = true for true() and false
      // = true for false().
      Result(Some(EqualTo(Literal(true), Literal(true))))
    }
    case "false" => withoutExpression(exprs, "false") {
      falseResult
    }
  }

  private def falseResult: Result[Option[Predicate]] = {
    Result(Some(EqualTo(Literal(false), Literal(true))))
  }

  /**
   * A null value becomes "", so starts-with(x, null) matches every value via "%". Backslashes are
   * doubled first so the escapes added for % and _ are not escaped again.
   */
  private def escapeLikeValue(value: Any): String = {
    Option(value).map(v => {
      StringUtils.unescapeXml(v.toString)
        .replace("\\", "\\\\")
        .replace("%", "\\%")
        .replace("_", "\\_")
    }).getOrElse("")
  }

  /**
   * Handles functions used as values; boolean functions are also allowed here and yield
   * Literal.empty when they produce no condition.
   */
  private def toFunctionExpression(table: Table, functionName: String, exprs: List[Expr]): Result[Expression] = {
    def datePart(
      table: Table,
      functionName: String,
      dpt: DatePartType,
      exprs: List[Expr]
    ): Result[Expression] =
      // Date part functions take one expression and an optional timezone string literal, which
      // TimeZones.get must resolve; an unknown name or a non-string second argument throws.
      exprs match {
        case Nil =>
          throw new RuntimeException(s"Expected single expression and optional timezone arguments for function '$functionName', got nothing")
        case expression :: Nil =>
          for {
            e <- generateExpression(table, expression)
          } yield DatePart(dpt, e, None)
        case expression :: LiteralExpr(tzString: String) :: Nil =>
          TimeZones.get(tzString) match {
            case Some(tz) =>
              for {
                e <- generateExpression(table, expression)
              } yield DatePart(dpt, e, Some(tz))
            case None =>
              throw new RuntimeException(s"Unknown timezone as second argument for function '$functionName', got: $tzString")
          }
        case _ :: other :: Nil =>
          throw new RuntimeException(s"Expected timezone string as second argument for function '$functionName', got: $other")
        case _ =>
          throw new RuntimeException(s"Expected single expression and optional timezone argument for function '$functionName', got: ${exprs.mkString(", ")}")
      }

    val bf = booleanFunction(table, exprs)
    functionName.toLowerCase(Locale.ROOT) match {
      case "true" => withoutExpression(exprs, functionName) {
        Result(Literal(true))
      }
      case "false" => withoutExpression(exprs, functionName) {
        Result(Literal(false))
      }
      case "length" | "string-length" => withSingleExpression(exprs, functionName) {
        e => generateExpression(table, e).map(Length)
      }
      case "year-from-datetime" => datePart(table, functionName, Year, exprs)
      case "month-from-datetime" => datePart(table, functionName, Month, exprs)
      case "day-from-datetime" => datePart(table, functionName, Day, exprs)
      case "hours-from-datetime" => datePart(table, functionName, Hour, exprs)
      case "minutes-from-datetime" => datePart(table, functionName, Minute, exprs)
      case "seconds-from-datetime" => datePart(table, functionName, Second, exprs)
      case "quarter-from-datetime" => datePart(table, functionName, Quarter, exprs)
      case "day-of-year-from-datetime" => datePart(table, functionName, Dayofyear, exprs)
      case "week-from-datetime" => datePart(table, functionName, Week, exprs)
      case "weekday-from-datetime" => datePart(table, functionName, Weekday, exprs)
      case bf(predicates) => predicates.map(_.getOrElse(Literal.empty))
      case _ => throw new RuntimeException(s"Unsupported function '$functionName' in expression position'")
    }
  }

  /**
   * The body is by-name, so it is evaluated only after the function has been checked to have no
   * arguments.
   */
  private def withoutExpression[A](exprs: List[Expr], functionName: String)(fn: => Result[A]): Result[A] = {
    exprs match {
      case Nil => fn
      case _   => throw new RuntimeException(s"Expected no arguments for function '$functionName', got: ${exprs.mkString(", ")}")
    }
  }

  private def withSingleExpression[A](exprs: List[Expr], functionName: String)(fn: Expr => Result[A]): Result[A] = {
    exprs match {
      case Nil        => throw new RuntimeException(s"Expect single expression argument for function '$functionName', got nothing")
      case head :: Nil => fn(head)
      case _          => throw new RuntimeException(s"Expected single expression argument for function '$functionName', got: ${exprs.mkString(", ")}")
    }
  }

  private def withLocationAndLiteralExpressions[A](exprs: List[Expr], functionName: String)(fn: (PathExpr, Any) => Result[A]): Result[A] = {
    exprs match {
      case Nil => throw new RuntimeException(s"Expected location path and literal expression arguments for function '$functionName', got nothing")
      // Accepts exactly a path followed by a literal; reversed or extra arguments fall into the
      // error case.
      case (l: PathExpr) :: LiteralExpr(v) :: Nil => fn(l, v)
      case _ => throw new RuntimeException(s"Expected location path and literal expression arguments for function '$functionName', got: ${exprs.mkString(", ")}")
    }
  }

  /**
   * Carries a generated value plus the joins and predicates it depends on; map keeps them, and
   * flatMap puts this result's joins and predicates before the inner one's, so their order follows
   * generation order.
   */
  private case class Result[+A](value: A, joins: List[Join] = Nil, predicates: List[Predicate] = Nil) {

    def map[B](fn: A => B): Result[B] = copy(value = fn(value))

    def flatMap[B](fn: A => Result[B]): Result[B] = {
      val result = fn(value)
      Result(result.value, joins ::: result.joins, predicates ::: result.predicates)
    }

    def withJoins(extraJoins: List[Join]): Result[A] = copy(joins = joins ::: extraJoins)
    def withPredicates(extraPredicates: List[Predicate]): Result[A] = copy(predicates = predicates ::: extraPredicates)
  }

  private implicit class ResultList[A](list: List[Result[A]]) {
    /**
     * Folds with flatMap, appending values in list order and gathering all joins and predicates;
     * an empty list gives Result(Nil) with nothing collected.
     */
    def sequence: Result[List[A]] = {
      list.foldLeft(Result(List.empty[A])) {
        case (acc, i) => acc.flatMap(vs => i.copy(value = vs ::: List(i.value)))
      }
    }
  }
}
