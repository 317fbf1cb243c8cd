package com.dravivo.integration.model.microflow

import com.dravivo.basis.value.{BinaryValue, DravivoValue, PrimitiveValue}
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

/**
 * A microflow expression of a model element (an argument, a header value, a location), parsed once
 * and evaluated with the context and variables of a running microflow (None: no microflow, e.g.
 * outside one). An empty expression gives no value. expectedType: the type the caller reads (for
 * Binary, text results are read as their bytes by the caller).
 */
class MicroflowExpression(expression: String, parser: ExpressionParser, val expectedType: DataTypeEnum = null) {

  private lazy val parsed = Option(expression).filter(_.trim.nonEmpty).map(parser.parse)

  def evaluate(microflow: Option[Microflow]): Option[DravivoValue] =
    parsed.flatMap(_.evaluate(microflow.map(_.getContext), microflow.map(_.getScope.getVariables).getOrElse(Map.empty)).toOption)

  /** The value as text: a primitive's text; other values (objects, lists, binaries) give None. */
  def evaluateToString(microflow: Option[Microflow]): Option[String] = evaluate(microflow).collect {
    case _: BinaryValue => null
    case p: PrimitiveValue => p.mkString
  }.filter(_ != null)
}

object MicroflowExpression {
  def apply(expression: String, parser: ExpressionParser): MicroflowExpression = new MicroflowExpression(expression, parser)

  /** The expression, for the parser given next: MicroflowExpression(text)(parser). */
  def apply(expression: String): ExpressionParser => MicroflowExpression = parser => new MicroflowExpression(expression, parser)
}
