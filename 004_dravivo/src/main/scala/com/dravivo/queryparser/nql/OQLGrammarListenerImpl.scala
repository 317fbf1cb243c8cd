/*
 * Builds a query tree from an OQL parse tree as a bottom-up ANTLR listener: each exit callback
 * pops the nodes its child rules pushed and pushes one combined node back onto a shared stack.
 * Children exit in source order, so the last child is on top, and handlers pop in reverse and then
 * call reverse to restore source order. Rules that hold a single child and no operator push
 * nothing, so the child's node passes straight up. When the whole query exits, exitOqlQuery pops
 * the last Query into queryResult. The companion object maps generic function names to
 * argument-count bounds and node builders.
 */
package com.dravivo.queryparser.nql

import java.math.BigDecimal
import java.util.{Locale, TimeZone}

import com.dravivo.connectionbus.util.TimeZones
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.languages.parsers.OQLGrammarParser

import scala.jdk.CollectionConverters._
import com.dravivo.languages.parsers.OQLGrammarParserBaseListener

class OQLGrammarListenerImpl extends OQLGrammarParserBaseListener {
  /**
   * Stays null until exitOqlQuery runs at the end of a walk.
   */
  private[nql] var queryResult: Query = _
  /**
   * Head is the most recently pushed node, and every handler shares it, so a handler that pops the
   * wrong number of nodes shifts every later pop.
   */
  private var stack: List[TreeNode] = List()

  override def exitOqlQuery(ctx: OQLGrammarParser.OqlQueryContext): Unit = {
    queryResult = popQuery();
  }

  override def exitUnionQuery(ctx: OQLGrammarParser.UnionQueryContext): Unit = {
    // Optional clauses are popped in reverse source order (OFFSET, then LIMIT, then ORDER BY), and
    // each is popped only when its clause exists.
    val offset = Option.when(ctx.offsetClause() != null)(popNode().asInstanceOf[Offset])
    val limit = Option.when(ctx.limitClause() != null)(popNode().asInstanceOf[Limit])
    val orderBy = Option.when(ctx.orderByClause != null)(popNode().asInstanceOf[OrderBy])

    val isUnionAll = ctx
      .unionOperator()
      .asScala
      .map {
        _.ALL() != null
      }

    // Pops one query per union operator, so the operator list is reversed to match the pop order
    // and reversed again to get source order. For A UNION B UNION ALL C, the flags [false, true]
    // yield [(B, false), (C, true)], and A stays below them for firstQuery.
    val queries =
      isUnionAll.reverse
        .map { all =>
          val q2 = popQuery()
          (q2, all)
        }
        .reverse

    val firstQuery = popQuery()

    // A run of operators with the same ALL flag extends one flat Union, and a change of flag nests
    // it. A UNION B UNION ALL C gives Union([A, B], false) first, then Union([that, C], true).
    val query = queries.foldLeft(firstQuery) { case (q1, (q2, all)) =>
      val queryList = (q1, q2) match {
        case (u1: Union, _) if u1.all == all =>
          u1.queries :+ q2

        case _ =>
          List(q1, q2)
      }
      // Runs on every step of the fold, so a column mismatch is reported as soon as the offending
      // member is added.
      validateUnionAst(Union(queryList, all = all))
    }
    // ORDER BY, LIMIT and OFFSET attach to the combined union, not to its last member.
    val result = query orderBy orderBy limit limit offset offset
    pushNode(result)
  }

  /**
   * Every Select under the union must have the same projection count: counts [2, 2] pass, while
   * [2, 3] make require throw IllegalArgumentException. A Star counts as one projection.
   */
  private def validateUnionAst(union: Union): Union = {
    // Check that the select column count is same.
    val selects = union.collectFromSelect({ case select: Select =>
      List(select)
    })
    val attributeCount = selects.map(select => select.projections.size)
    require(
      attributeCount.distinct.size == 1,
      "The select columns count should be same across different selects"
    )
    union
  }

  override def exitSelectQuery(ctx: OQLGrammarParser.SelectQueryContext): Unit = {
    // The select-clause node and the table-expression node are both Selects. Without the s1 label
    // the select clause is on top; with it they arrive in the other order and the pair is swapped.
    val (select, table) =
      (popNode().asInstanceOf[Select], popNode().asInstanceOf[Select]) match {
        case x if ctx.s1 == null   => x
        case (select, table) => (table, select)
      }
    // Copies the FROM, WHERE, GROUP BY and HAVING parts of the table-expression Select onto the
    // select-clause Select.
    val result = select from table.fromClause where table.whereClause groupBy table.groupByClause having table.havingClause
    pushNode(result)
  }

  override def exitTableExpression(ctx: OQLGrammarParser.TableExpressionContext): Unit = {
    // Pops in reverse source order: HAVING, then the GROUP BY expressions, then WHERE, then the
    // FROM Select at the bottom.
    val having = Option.when(ctx.HAVING() != null)(popPredicate()) map Having
    val groupBy = Option.when(ctx.GROUP() != null) {
      // The GROUP BY list holds commas plus one expressions: GROUP BY a, b has one comma, so two
      // are popped and reversed to [a, b].
      val exprs = List.fill(ctx.COMMA.size + 1)(popExpr()).reverse
      GroupBy(exprs)
    }
    val where = Option.when(ctx.WHERE() != null)(popPredicate()) map Where

    val from = popNode().asInstanceOf[Select]

    val result = from where where groupBy groupBy having having
    pushNode(result)
  }

  override def exitSelectClause(ctx: OQLGrammarParser.SelectClauseContext): Unit = {
    val distinct = ctx.DISTINCT() != null
    // With an asterisk nothing is popped. Otherwise each column pushed by exitSelectColumn is
    // popped, the count being commas plus one.
    val projections = if (ctx.ASTERISK() != null) {
      List(Star())
    } else {
      List.fill(ctx.COMMA.size + 1)(popExpr()).reverse
    }
    val result = Select(distinct, projections)
    pushNode(result)
  }

  override def exitSelectColumn(ctx: OQLGrammarParser.SelectColumnContext): Unit = {
    val expr = popExpr()
    val alias = Option(ctx.aliasSpec()).map(_.getText)
    // Wraps the expression in an Alias only when an alias is given; the alias is the raw token
    // text.
    val result = alias.fold(expr)(Alias(expr, _))
    pushNode(result)
  }

  override def exitFromClause(ctx: OQLGrammarParser.FromClauseContext): Unit = {
    // Each direct fromElement or join child pushed one node. The nodes are popped together, then
    // split by type while keeping source order within each list.
    val size = ctx.fromElement().size + ctx.join().size
    val elements = List.fill(size)(popNode()).reverse
    val (tables, joins) = elements.map {
      case join: Join         => (None, Some(join))
      case relation: Relation => (Some(relation), None)
      case _                  => throw new IllegalStateException()
    }.unzip
    // Projections stay empty here and are filled when exitSelectQuery merges this FROM with the
    // select clause.
    val result = Select(List()).from(From(tables.flatten, joins.flatten))
    pushNode(result)
  }

  override def exitFromElement(ctx: OQLGrammarParser.FromElementContext): Unit = {
    val alias = Option(ctx.aliasSpec()).map(_.getText)
    // A named table has its double quotes stripped. Otherwise the element is a subquery, which
    // must be a single Select, so a union is rejected.
    val node = if (ctx.pathIdentifier() != null) {
      val table = pathIdentifier(ctx.pathIdentifier().getText)
      Table(table, alias)
    } else {
      val query = popQuery() match {
        case select: Select => select
        case other => throw new AnalysisException(s"Only a single select is supported as a subquery in FROM, found $other")
      }
      Subquery(query, alias)
    }
    pushNode(node)
  }

  override def exitJoin(ctx: OQLGrammarParser.JoinContext): Unit = {
    // Defaults to Inner when none of LEFT, RIGHT or FULL is present.
    val joinType = ctx.joinType() match {
      case _ if ctx.joinType().LEFT() != null  => JoinType.Left
      case _ if ctx.joinType().RIGHT() != null => JoinType.Right
      case _ if ctx.joinType().FULL() != null  => JoinType.Full
      case _                                   => JoinType.Inner
    }
    // The ON condition exited after the joined table, so it is popped first; a plain expression
    // becomes a Check.
    val onExpr = Option.when(ctx.ON() != null)(popPredicate())
    // Only a plain table may be joined; a subquery raises AnalysisException.
    popNode() match {
      case table: Table       => pushNode(Join(joinType, table, onExpr))
      case _: Subquery        => throw new AnalysisException("Subquery in join not supported")
      case _                  => throw new IllegalStateException()
    }
  }

  override def exitOrderByClause(ctx: OQLGrammarParser.OrderByClauseContext): Unit = {
    // Pops the commas-plus-one SortOrder nodes pushed by exitOrderByElement.
    val sortOrders = List.fill(ctx.COMMA().size + 1)(popNode().asInstanceOf[SortOrder]).reverse
    val result = OrderBy(sortOrders)
    pushNode(result)
  }

  override def exitOrderByElement(ctx: OQLGrammarParser.OrderByElementContext): Unit = {
    // Only path identifiers can be sorted on, and the direction defaults to Ascending unless DESC
    // is present.
    val expr = Attr(pathIdentifier(ctx.pathIdentifier().getText))
    val direction = if (ctx.DESC() != null) Descending else Ascending
    val result = SortOrder(expr, direction)
    pushNode(result)
  }

  override def exitLimitClause(ctx: OQLGrammarParser.LimitClauseContext): Unit = {
    // toLong throws NumberFormatException for a number beyond Long range.
    val value = ctx.NATURAL().getText.toLong
    val result = Limit(Literal(value))
    pushNode(result)
  }

  override def exitOffsetClause(ctx: OQLGrammarParser.OffsetClauseContext): Unit = {
    val value = ctx.NATURAL().getText.toLong
    val result = Offset(Literal(value))
    pushNode(result)
  }

  override def exitExpr(ctx: OQLGrammarParser.ExprContext): Unit = {
    // With no OR nothing is popped or pushed, so the single child's node passes upward; the And,
    // Not, comparison and arithmetic handlers use the same pass-through.
    if (ctx.OR.asScala.nonEmpty) {
      val preds = List.fill(1 + ctx.OR().size())(popPredicate()).reverse
      val result = Or.attemptApply(preds)
      pushNode(result)
    }
  }

  override def exitAndExpr(ctx: OQLGrammarParser.AndExprContext): Unit = {
    if (ctx.AND.asScala.nonEmpty) {
      val preds = List.fill(ctx.AND.size + 1)(popPredicate()).reverse
      val result = And.attemptApply(preds)
      pushNode(result)
    }
  }

  override def exitNotExpr(ctx: OQLGrammarParser.NotExprContext): Unit = {
    if (ctx.NOT != null) {
      val result = Not(popPredicate())
      pushNode(result)
    }
  }

  override def exitLikeClause(ctx: OQLGrammarParser.LikeClauseContext): Unit = {
    val values =
      // The pattern may be several literals or variables joined left to right with Add: 'a', :p,
      // 'b' becomes Add(Add('a', :p), 'b'). The tested expression sits beneath them.
      List.fill(ctx.literalOrVariableExpr().size())(popExpr()).reverse
    val value = values.reduceLeft(Add.apply)
    val expr = popExpr()
    val likeExpr = Like(expr, value)
    pushNode(if (ctx.NOT() != null) Not(likeExpr) else likeExpr)
  }

  override def exitInClause(ctx: OQLGrammarParser.InClauseContext): Unit = {
    // In each form the values are popped first and the tested expression below them second; NOT
    // wraps the result in Not.
    val predicate: Predicate = {
      // (NOT)? IN subQuery
      if (ctx.subQuery() != null) {
        val subQuery = popQuery()
        val expr = popExpr()
        InSubquery(expr, SubqueryExpr(subQuery))
      } else if (!ctx.literalOrVariableExpr().isEmpty) {
        // (NOT)? IN literalOrVariableExpr (',' literalOrVariableExpr)*
        val values =
          // asInstanceOf throws ClassCastException if a popped value is not a ValueExpr.
          List.fill(ctx.literalOrVariableExpr().size())(popExpr().asInstanceOf[ValueExpr]).reverse
        val expr = popExpr()
        In(expr, values)
      } else if (ctx.variableExpr() != null) { //(NOT)? IN variableExpr
        val value = popExpr().asInstanceOf[UnresolvedNamedParameter]
        val expr = popExpr()
        In(expr, List(value))
      } else {
        throw new IllegalStateException()
      }
    }
    pushNode(if (ctx.NOT != null) Not(predicate) else predicate)
  }

  override def exitIsNullClause(ctx: OQLGrammarParser.IsNullClauseContext): Unit = {
    val expr = popExpr()
    // NOT selects IsNotNull rather than wrapping IsNull in Not.
    pushNode(if (ctx.NOT == null) IsNull(expr) else IsNotNull(expr))
  }

  override def exitExistsExpr(ctx: OQLGrammarParser.ExistsExprContext): Unit = {
    val query = popQuery()
    val result = Exists(SubqueryExpr(query))
    pushNode(result)
  }

  override def exitComparisonExpr(ctx: OQLGrammarParser.ComparisonExprContext): Unit = {
    if (ctx.comparisonOperator() != null) {
      // The right operand exited last, so it is popped first.
      val right = popExpr()
      val left = popExpr()
      val node = ctx.comparisonOperator() match {
        case _ if ctx.comparisonOperator().EQUAL() != null =>
          EqualTo(left, right)
        case _ if ctx.comparisonOperator().NOT_EQUAL() != null =>
          UnequalTo(left, right)
        case _ if ctx.comparisonOperator().LESS() != null =>
          LessThan(left, right)
        case _ if ctx.comparisonOperator().GREATER() != null =>
          GreaterThan(left, right)
        case _ if ctx.comparisonOperator().LESS_OR_EQUAL() != null =>
          LessThanOrEqual(left, right)
        case _ if ctx.comparisonOperator().GREATER_OR_EQUAL() != null =>
          GreaterThanOrEqual(left, right)
        case _ => throw new IllegalStateException()
      }
      pushNode(node)
    }
  }

  override def exitArithmeticExpr(ctx: OQLGrammarParser.ArithmeticExprContext): Unit = {
    // Right operands are popped from the top, so the operators are reversed and then restored, and
    // the fold is left-associative: a - b + c becomes Add(Subtract(a, b), c).
    if (!ctx.additiveOperator().asScala.isEmpty) {
      val exprs = ctx
        .additiveOperator()
        .asScala
        .reverse
        .map { op =>
          val right = popExpr()
          (op, right)
        }
        .reverse
      val firstExpr = popExpr()
      val result = exprs.foldLeft(firstExpr) { case (left, (op, right)) =>
        op match {
          case _ if op.PLUS() != null   => Add(left, right)
          case _ if op.MINUS() != null  => Subtract(left, right)
          case _ if op.BITAND() != null => BitAnd(left, right)
          case _ if op.BITOR() != null  => BitOr(left, right)
          case _                        => throw new IllegalStateException()
        }
      }
      pushNode(result)
    }
  }

  override def exitMultiplyExpr(ctx: OQLGrammarParser.MultiplyExprContext): Unit = {
    // Same pop-and-fold scheme as additive chains: a / b * c becomes Multiply(Divide(a, b), c).
    if (!ctx.multiplyOperator().asScala.isEmpty) {
      val exprs = ctx
        .multiplyOperator()
        .asScala
        .reverse
        .map { op =>
          val right = popExpr()
          (op, right)
        }
        .reverse
      val firstExpr = popExpr()
      val result = exprs.foldLeft(firstExpr) { case (left, (op, right)) =>
        op match {
          case _ if op.ASTERISK() != null => Multiply(left, right)
          case _ if op.DIV() != null      => Divide(left, right)
          case _ if op.MOD() != null      => Remainder(left, right)
          case _                          => throw new IllegalStateException()
        }
      }
      pushNode(result)
    }
  }

  override def exitPowerExpr(ctx: OQLGrammarParser.PowerExprContext): Unit = {
    if (!ctx.EXP().asScala.isEmpty) {
      // Operands fold from the left, so a ^ b ^ c becomes Power(Power(a, b), c).
      val exprs = List.fill(ctx.EXP().size)(popExpr()).reverse
      val firstExpr = popExpr()
      val result = exprs.foldLeft(firstExpr)(Power)
      pushNode(result)
    }
  }

  override def exitUnaryExpr(ctx: OQLGrammarParser.UnaryExprContext): Unit = {
    if (ctx.MINUS() != null) {
      // A minus sign before a numeric literal is folded into it (-5 becomes Literal(-5L)); any
      // other operand is wrapped in UnaryMinus.
      val result = popExpr() match {
        case Literal(l: Long)        => Literal(-l)
        case Literal(bd: BigDecimal) => Literal(bd.negate())
        case other                   => UnaryMinus(other)
      }
      pushNode(result)
    }
  }

  override def exitPrimaryExpr(ctx: OQLGrammarParser.PrimaryExprContext): Unit = {
    if (ctx.pathIdentifier() != null) {
      val ident = pathIdentifier(ctx.pathIdentifier().getText)
      // After quotes are stripped, an identifier ending in "*" drops its last two characters, so
      // t.* becomes Star("t").
      val result = if (ident.endsWith("*")) {
        Star(ident.dropRight(2))
      } else {
        Attr(ident)
      }
      pushNode(result)
    } else if (ctx.subQuery() != null) {
      val query = popQuery()
      val result = SubqueryExpr(query)
      pushNode(result)
    }
  }

  override def exitLiteralExpr(ctx: OQLGrammarParser.LiteralExprContext): Unit = {
    val expression = if (ctx.STRING_LITERAL() != null) {
      val text = ctx.STRING_LITERAL().getText
      // Strips the enclosing quotes and turns doubled quotes into one: 'it''s' becomes it's. The
      // [% %] test runs on this unescaped value.
      val value = text.substring(1, text.length() - 1).replace("''", "'")
      if (value.startsWith("[%") && value.endsWith("%]")) {
        Token(value)
      } else {
        Literal(value)
      }
    } else {
      // NATURAL becomes a Long, REAL becomes a BigDecimal built from the exact text, and NULL
      // becomes Literal(null).
      val value = if (ctx.NATURAL() != null) {
        ctx.NATURAL().getText.toLong
      } else if (ctx.REAL() != null) {
        new BigDecimal(ctx.REAL().getText)
      } else if (ctx.NULL() != null) {
        null
      } else {
        throw new IllegalStateException()
      }
      Literal(value)
    }
    pushNode(expression)
  }

  override def exitVariableExpr(ctx: OQLGrammarParser.VariableExprContext): Unit = {
    // Drops the first character of the variable token and keeps the rest as the parameter name.
    val name = ctx.VARIABLE().getText.substring(1)
    val result = UnresolvedNamedParameter(name)
    pushNode(result)
  }

  override def exitBooleanExpr(ctx: OQLGrammarParser.BooleanExprContext): Unit = {
    // Any boolean literal other than TRUE yields false.
    val result = Literal(ctx.TRUE() != null)
    pushNode(result)
  }

  override def exitAggregateColumn(ctx: OQLGrammarParser.AggregateColumnContext): Unit = {
    // COUNT(*) pops nothing. Every other aggregate pops its argument and carries the DISTINCT
    // flag.
    val expr = if (ctx.ASTERISK() != null) {
      Count(Star())
    } else {
      val afCtx = ctx.aggregateFunction()
      val distinct = ctx.DISTINCT() != null
      val expr = popExpr()
      afCtx match {
        case _ if afCtx.SUM() != null   => Sum(expr, distinct)
        case _ if afCtx.COUNT() != null => Count(expr, distinct)
        case _ if afCtx.AVG() != null   => Average(expr, distinct)
        case _ if afCtx.MIN() != null   => Min(expr, distinct)
        case _ if afCtx.MAX() != null   => Max(expr, distinct)
        case _                          => throw new IllegalStateException()
      }
    }
    pushNode(expr)
  }

  override def exitCastExpr(ctx: OQLGrammarParser.CastExprContext): Unit = {
    val dtCtx = ctx.dataType()
    // Reads the i-th number inside the type as an optional Int: DECIMAL(10,2) gives
    // Decimal(Some(10), Some(2)), and a bare STRING gives String(None).
    def num(i: Int) = Option(dtCtx.NATURAL(i)).map(n => n.getText.toInt)
    val dataType: DataType = dtCtx match {
      case _ if dtCtx.BOOLEAN() != null  => DataTypes.Boolean
      case _ if dtCtx.DATETIME() != null => DataTypes.DateTime
      case _ if dtCtx.DECIMAL() != null  => DataTypes.Decimal(num(0), num(1))
      case _ if dtCtx.FLOAT() != null    => DataTypes.Float
      case _ if dtCtx.INTEGER() != null  => DataTypes.Integer
      case _ if dtCtx.LONG() != null     => DataTypes.Long
      case _ if dtCtx.STRING() != null   => DataTypes.String(num(0))
      case _                             => throw new IllegalStateException()
    }
    val expr = popExpr()
    val result = Cast(expr, dataType)
    pushNode(result)
  }

  override def exitDatePartExpr(ctx: OQLGrammarParser.DatePartExprContext): Unit = {
    val datePartType = getDatePartType(ctx.datePartType())
    val expr = popExpr()

    // The optional time-zone argument is a quoted string; getTimeZone resolves it.
    val timezone: Option[TimeZone] = Option(ctx.STRING_LITERAL()).map(literal => getTimeZone(literal.getText))
    val result = DatePart(datePartType, expr, timezone)
    pushNode(result)
  }

  override def exitDateDiffExpr(ctx: OQLGrammarParser.DateDiffExprContext): Unit = {
    val datePartType = getDatePartType(ctx.datePartType())
    // The end argument exited last, so it is popped before the start.
    val end = popExpr()
    val start = popExpr()

    val timezone: Option[TimeZone] = Option(ctx.STRING_LITERAL()).map(literal => getTimeZone(literal.getText))
    val result = DateDiff(datePartType, start, end, timezone)
    pushNode(result)
  }

  private def getDatePartType(ctx: OQLGrammarParser.DatePartTypeContext): DatePartType = {
    ctx match {
      case _ if ctx.YEAR() != null        => DatePartType.Year
      case _ if ctx.QUARTER() != null     => DatePartType.Quarter
      case _ if ctx.MONTH() != null       => DatePartType.Month
      case _ if ctx.DAYOFYEAR() != null   => DatePartType.Dayofyear
      case _ if ctx.DAY() != null         => DatePartType.Day
      case _ if ctx.WEEK() != null        => DatePartType.Week
      case _ if ctx.WEEKDAY() != null     => DatePartType.Weekday
      case _ if ctx.HOUR() != null        => DatePartType.Hour
      case _ if ctx.MINUTE() != null      => DatePartType.Minute
      case _ if ctx.SECOND() != null      => DatePartType.Second
      case _ if ctx.MILLISECOND() != null => DatePartType.Millisecond
      case _                              => throw new IllegalStateException()
    }
  }

  private def getTimeZone(literal: String): TimeZone = {
    // Strips only the outer quotes, without the '' unescaping used for literals. An unknown id
    // raises AnalysisException that quotes the raw literal.
    val id = literal.drop(1).dropRight(1)
    TimeZones.get(id).getOrElse(throw new AnalysisException(s"Invalid time zone argument: $literal"))
  }

  override def exitGenericFunctionCall(ctx: OQLGrammarParser.GenericFunctionCallContext): Unit = {
    val functionName = ctx.IDENTIFIER.getText
    // The argument count is commas plus one, so every call pops at least one expression.
    val exprsLength = ctx.COMMA.size + 1
    val exprs = List.fill(exprsLength)(popExpr()).reverse

    // The lookup lowercases with Locale.ROOT, so names match in any case whatever the default
    // locale; the throw is evaluated only on a miss.
    val function = OQLGrammarListenerImpl.functions.getOrElse(
      functionName.toLowerCase(Locale.ROOT),
      throw new AnalysisException(s"Unknown function name: '$functionName''")
    )

    // The bounds are checked before create, so builders that match a fixed list length only see
    // lists of that length: round(x) fails here because 1 < 2.
    if (exprsLength < function.minParam) {
      throw new AnalysisException(s"Function '$functionName' expects at least ${function.minParam} arguments, found $exprsLength")
    } else if (exprsLength > function.maxParam) {
      throw new AnalysisException(s"Function '$functionName' expects at most ${function.maxParam} arguments, found $exprsLength")
    }

    val result = function.create(exprs)

    pushNode(result)
  }

  override def exitCaseExpr(ctx: OQLGrammarParser.CaseExprContext): Unit = {
    // Pops in reverse source order: ELSE, then each THEN before its WHEN, then the optional switch
    // expression at the bottom. CASE s WHEN 1 THEN 'a' ELSE 'b' END pops 'b', 'a', 1, then s.
    val elseValue = Option.when(ctx.ELSE() != null)(popExpr())

    val whens = List
      .fill(ctx.WHEN().size) {
        val thenExpr = popExpr()
        val whenExpr = popExpr()
        When(whenExpr, thenExpr)
      }
      .reverse

    val result = Case(Option.when(ctx.switchExpr != null)(popExpr()), whens, elseValue)
    pushNode(result)
  }

  /**
   * Removes every double quote, not just enclosing ones: "my table".col becomes my table.col.
   */
  private def pathIdentifier(maybeQuoted: String) = maybeQuoted.replace("\"", "")

  /**
   * The node is already off the stack when the type check fails.
   */
  private def popQuery(): Query =
    popNode() match {
      case query: Query => query
      case value        => throw new AnalysisException(s"Expected query, found $value")
    }

  /**
   * A bare expression, such as a boolean column, is wrapped in Check so it can serve as a
   * condition.
   */
  private def popPredicate(): Predicate =
    popNode() match {
      case predicate: Predicate => predicate
      case expression: Expression => Check(expression)
      case value                => throw new AnalysisException(s"Expected expression, found $value")
    }

  private def popExpr(): Expression =
    popNode() match {
      case expression: Expression => expression
      case value                => throw new AnalysisException(s"Expected expression, found $value")
    }

  private def pushNode(node: TreeNode): Unit = {
    stack = node :: stack
  }

  private def popNode(): TreeNode = {
    // Popping an empty stack throws MatchError.
    val head :: tail = stack
    stack = tail
    head
  }
}

/**
 * Holds the generic functions callable by name, keyed by lower-case name, with their argument
 * bounds.
 */
object OQLGrammarListenerImpl {
  // Supported generic functions, keyed by lower-case name
  private val functions: Map[String, Function] = Map(
    "coalesce" -> Function(1, Int.MaxValue, childs => Coalesce(childs)),
    "length" -> single(child => Length(child)),
    "nextvalue" -> single(child => AutoNumber(child)),
    "lower" -> single(child => Lower(child)),
    "upper" -> single(child => Upper(child)),
    "replace" -> fixed(3, { case List(a1, a2, a3) => Replace(a1, a2, a3) }),
    "round" -> fixed(2, { case List(a1, a2) => Round(a1, a2) }),
    "rangebegin" -> single(e => RangeBegin(e.asInstanceOf[NamedParameter])),
    "rangeend" -> single(e => RangeEnd(e.asInstanceOf[NamedParameter]))
  )

  /**
   * minParam and maxParam are inclusive bounds on the argument count that exitGenericFunctionCall
   * checks before calling create.
   */
  private case class Function(minParam: Int, maxParam: Int, create: List[Expression] => Expression)

  /**
   * Builds an entry whose minimum and maximum argument counts are both param.
   */
  private def fixed(param: Int, create: List[Expression] => Expression): Function =
    Function(param, param, create)

  /**
   * The arity check guarantees exactly one argument, so head is always present.
   */
  private def single(create: Expression => Expression): Function =
    fixed(1, e => create(e.head))
}
