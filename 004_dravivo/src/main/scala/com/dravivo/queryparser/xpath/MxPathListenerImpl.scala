/*
 * Turns an MxPath parse tree into Expr objects. Children exit before their parents, so each exit
 * callback pops the expressions its children pushed onto a private stack and pushes one combined
 * node. When exitMxPathQuery runs, the root path is on top, and the finished query is stored in
 * mxPathQuery. Literals are decoded from their token text, and operator chains fold left into
 * BinaryExpr nodes. Constraints, if, constant and XAS token expressions throw instead of building
 * a node.
 */
package com.dravivo.queryparser.xpath

import java.math.BigDecimal
import java.util.Locale
import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.datastorage.xpath._
import com.dravivo.languages.parsers.MxPathBaseListener
import com.dravivo.languages.parsers.MxPathParser.{AdditiveExprContext, AndExprContext, ConstantExprContext, DoubleQuotedStringExprContext, EqualityExprContext, FunctionCallContext, IdExprContext, IfExprContext, LiteralBooleanContext, LiteralEmptyContext, LiteralFloatContext, LiteralIntegerContext, LiteralNullContext, LiteralStringContext, MultiplicativeExprContext, MxPathConstraintContext, MxPathQueryContext, OrExprContext, PathContext, RelationalExprContext, UnaryExprContext, VariableReferenceContext, XasTokenExprContext}
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.tree.ParseTree

import scala.jdk.CollectionConverters._

class MxPathListenerImpl extends MxPathBaseListener {

  /**
   * Stays null until exitMxPathQuery assigns it.
   */
  var mxPathQuery: MxPathQuery = _
  /**
   * The head of the list is the top of the stack.
   */
  private var stack: List[Expr] = Nil

  override def exitMxPathQuery(ctx: MxPathQueryContext): Unit = {
    val absolutePath = popExpr().asInstanceOf[PathExpr]
    mxPathQuery = if (ctx.aggregateFunction() == null) {
      MxPathQuery(None, absolutePath)
    } else {
      // The aggregate name is upper-cased with the ROOT locale to match an AggregateFunction
      // constant, e.g. "count" becomes COUNT.
      val aggregate = AggregateFunction.valueOf(ctx.aggregateFunction().getText.toUpperCase(Locale.ROOT))
      MxPathQuery(Some(aggregate), absolutePath)
    }
  }

  override def exitMxPathConstraint(ctx: MxPathConstraintContext): Unit = throw new IllegalStateException()

  override def exitPath(ctx: PathContext): Unit = {
    val identifier = ctx.identifier().asScala.map(_.getText).mkString(".")
    // Pops the nested path first, then one expression per predicate. Those come off last-first, so
    // reverse restores source order: p1 and p2 are popped as p2, p1, and reversing gives p1, p2.
    val subPath: Option[PathExpr] = Option(ctx.path()).map(_ => popExpr().asInstanceOf[PathExpr])
    val predicates = ctx.predicate().asScala.map(_ => popExpr()).reverse.toList
    pushExpr(PathExpr(identifier, predicates, subPath))
  }

  override def exitIdExpr(ctx: IdExprContext): Unit = {
    // An id expression becomes a path named "ID" with no predicates and no sub-path.
    pushExpr(PathExpr("ID", Nil, None))
  }

  override def exitDoubleQuotedStringExpr(ctx: DoubleQuotedStringExprContext): Unit = {
    val text = ctx.getText
    // Strips the outer quotes and collapses doubled quotes, so "a""b" becomes a"b.
    pushExpr(LiteralExpr(text.substring(1, text.length -1).replaceAll("\"\"", "\"")))
  }

  override def exitIfExpr(ctx: IfExprContext): Unit = {
    throw new UnsupportedOperationException("if expression not supported")
  }

  override def exitOrExpr(ctx: OrExprContext): Unit = {
    sequenceExpr(ctx.OR.asScala.toSeq)
  }

  override def exitAndExpr(ctx: AndExprContext): Unit = {
    sequenceExpr(ctx.AND.asScala.toSeq)
  }

  override def exitEqualityExpr(ctx: EqualityExprContext): Unit = {
    // A null op means there is a single operand, which is already on the stack and is left as it
    // is.
    binaryExpr(ctx.op)
  }

  override def exitRelationalExpr(ctx: RelationalExprContext): Unit = {
    binaryExpr(ctx.op)
  }

  override def exitAdditiveExpr(ctx: AdditiveExprContext): Unit = {
    sequenceExpr(ctx.additiveExprOp.asScala.toSeq)
  }

  override def exitMultiplicativeExpr(ctx: MultiplicativeExprContext): Unit = {
    sequenceExpr(ctx.multiplicativeExprOp().asScala.toSeq)
  }

  override def exitUnaryExpr(ctx: UnaryExprContext): Unit = {
    // Without a minus sign the operand stays on the stack unchanged.
    if (ctx.MINUS != null) {
      val expr = popExpr()
      pushExpr(UnaryExpr(expr))
    }
  }

  override def exitLiteralBoolean(ctx: LiteralBooleanContext): Unit = {
    literalExpr(java.lang.Boolean.valueOf(ctx.BOOLEAN.getText))
  }

  override def exitLiteralEmpty(ctx: LiteralEmptyContext): Unit = {
    literalExpr(null)
  }

  override def exitLiteralNull(ctx: LiteralNullContext): Unit = {
    literalExpr(null)
  }

  override def exitLiteralInteger(ctx: LiteralIntegerContext): Unit = {
    // Long.valueOf throws NumberFormatException for digits beyond the Long range.
    literalExpr(java.lang.Long.valueOf(ctx.INTEGER.getText))
  }

  override def exitLiteralFloat(ctx: LiteralFloatContext): Unit = {
    literalExpr(new BigDecimal(ctx.FLOAT.getText))
  }

  override def exitLiteralString(ctx: LiteralStringContext): Unit = {
    val text = ctx.STRING.getText
    // Strips the outer apostrophes and collapses doubled ones, so 'it''s' becomes it's.
    literalExpr(text.substring(1, text.length -1).replaceAll("''", "'"))
  }

  override def exitConstantExpr(ctx: ConstantExprContext): Unit = {
    throw new UnsupportedOperationException("Constant expression not supported")
  }

  override def exitXasTokenExpr(ctx: XasTokenExprContext): Unit = {
    throw new UnsupportedOperationException("XAS Token expression not supported")
  }

  override def exitFunctionCall(ctx: FunctionCallContext): Unit = {
    // Pops one expression per argument and reverses them into call order.
    val params = ctx.expr().asScala.map(_ => popExpr()).reverse.toList
    pushExpr(FunctionCallExpr(ctx.functionCallNameHook().getText, params))
  }

  override def exitVariableReference(ctx: VariableReferenceContext): Unit = {
    // Drops the first character of the VARIABLE token.
    pushExpr(VariableExpr(ctx.VARIABLE().getText.substring(1)))
  }

  private def sequenceExpr(ops: Seq[ParseTree]): Unit = {
    // For a op1 b op2 c, the stack is c, b, a. Pairing the reversed ops with pops gives (op2, c),
    // (op1, b), and reversing gives (op1, b), (op2, c). Folding from a yields BinaryExpr(op2,
    // BinaryExpr(op1, a, b), c), which is left-associative. With no operators the single operand
    // is popped and pushed back.
    val exprs = ops.reverse.map(op => op.getText -> popExpr()).reverse
    val firstExpr = popExpr()
    pushExpr(exprs.foldLeft(firstExpr) {
      case (e1, (op, e2)) => BinaryExpr(op, e1, e2)
    })
  }

  private def binaryExpr(op: Token): Unit = {
    if (op != null) {
      // The right operand was pushed last, so it is popped first.
      val right = popExpr()
      val left = popExpr()
      pushExpr(BinaryExpr(op.getText, left, right))
    }
  }

  private def literalExpr(value: AnyRef): Unit = {
    pushExpr(LiteralExpr(value))
  }

  private def pushExpr(expr: Expr): Unit = {
    stack = expr :: stack
  }

  private def popExpr(): Expr = {
    // On an empty stack this pattern fails with a MatchError.
    val head :: tail = stack
    stack = tail
    head
  }

}
