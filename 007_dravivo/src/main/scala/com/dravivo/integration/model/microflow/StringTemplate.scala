/*
 * Builds text from a model string template by evaluating each argument expression against an
 * optional microflow and formatting the results into the template text. The companion apply turns
 * the model's arguments into MicroflowExpressions using the given parser.
 */
package com.dravivo.integration.model.microflow

import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.jdk.CollectionConverters._

class StringTemplate(text: String, expressions: List[MicroflowExpression]) {

  def evaluate(microflow: Option[Microflow]): Option[String] = {
    // Leading placeholder shifts the argument values to start at index 1
    val expressionValues = (Nil :: expressions.map(_.evaluateToString(microflow).orNull)).toArray[AnyRef]
    // An argument that evaluates to None is passed to formatMessage as null, and a null result
    // from formatMessage becomes None.
    Option(MicroflowUtil.formatMessage(text, expressionValues: _*))
  }

}

object StringTemplate {

  def apply(template: ModelStringTemplate, parser: ExpressionParser): StringTemplate =
    new StringTemplate(
      text = template.getText,
      expressions = template.getArguments.asScala.toBreakoutList { argument =>
        MicroflowExpression(argument.getExpression, parser)
      }
    )

}
