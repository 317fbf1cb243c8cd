/*
 * Shared LIKE rendering: renderLikeExpression appends the value text, adds the parameter after
 * escapeValue, then appends an ESCAPE clause with a backslash.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering

import com.dravivo.connectionbus.retrieve.query.oql.{ValueUnknown, WhereTerm}

abstract class OqlRendererBase {
  /**
   * Returns the input unchanged unless overridden.
   */
  protected def escapeValue(value: String): String = value

  protected lazy val renderEscape: String = " ESCAPE '\\'"

  protected def isLike(term: WhereTerm) = {
    term.getWhereTermOperatorType == WhereTerm.WhereTermOperatorType.LIKE
  }

  protected def renderLikeExpression(builder: QueryStringBuilder, expr: ValueUnknown): Unit = {
    builder.append(expr.toValueString)
    builder.addParameterValue(escapeValue(expr))
    builder.append(renderEscape)
  }

  /**
   * A null or non-String parameter leaves the argument as is; otherwise the escaped value is set
   * on a clone.
   */
  private def escapeValue(valueUnknown: ValueUnknown): ValueUnknown = {
    Option(valueUnknown.getParameterValue)
      .collect{ case value: String =>
        valueUnknown.clone().setParameterValue(escapeValue(value))
      }.getOrElse(valueUnknown)
  }
}
