/*
 * Maps legacy Value objects to leaf expressions. Typed values become Literals of their raw value,
 * and token-shaped strings become Tokens. Unknown values become named or anonymous parameters, and
 * a one-element sequence is unwrapped recursively.
 */
package com.dravivo.connectionbus.retrieve.queryconverters.fromlegacyquery

import com.dravivo.connectionbus.retrieve.query.oql._
import com.dravivo.datastorage.query.expressions._

trait ValueExprConverter {

  def convert(value: Value): LeafExpr = value match {
    case a: ValueBoolean =>
      Literal(a.getValue)

    case a: ValueDate =>
      Literal(a.getValue)

    case a: ValueDecimal =>
      Literal(a.value)

    case a: ValueFloat =>
      Literal(a.getValue())

    case a: ValueInt =>
      Literal(a.getValue)

    case a: ValueNull =>
      Literal(null)

    case a: ValueString =>
      // For example, "[%Name%]" becomes a Token holding the whole string, brackets included, while
      // "abc" becomes a Literal.
      if (isToken(a.getValue)) {
        Token(a.getValue)
      } else {
        Literal(a.getValue)
      }

    case a: ValueUnknown =>
      convertUnknown(a)

    // A sequence of any other size matches no case and throws a MatchError.
    case a: ValueSequence[_] if a.size() == 1 =>
      convert(a.getValues.get(0))
  }

  // Tokens are written as [%Name%]
  private def isToken(value: String): Boolean = {
    value.startsWith("[%") && value.endsWith("%]")
  }

  /**
   * A non-null parameter name wins and the value is ignored. Only a null name yields an
   * AnonymousParameter that carries the value.
   */
  def convertUnknown(a: ValueUnknown): ValueExpr =(Option(a.getParameterName()), a.getParameterValue) match {
    case (None, pValue)   => AnonymousParameter(pValue)
    case (Some(pName), _) => UnresolvedNamedParameter(pName)
  }

}
