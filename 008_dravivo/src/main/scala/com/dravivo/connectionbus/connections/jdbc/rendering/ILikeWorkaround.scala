/*
 * Renders case-insensitive comparisons by upper-casing both sides: a string or enum column becomes
 * UPPER(column), and a literal value is upper-cased before it is rendered. Extractors in the
 * companion pick out the value shapes that are handled. Each apply method returns false, having
 * appended nothing, when the input is not one of those shapes.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering

import com.dravivo.connectionbus.retrieve.query.oql.{SelectColumn, SelectorLocation, Value, ValueSequence, ValueString, ValueUnknown}

object ILikeWorkaround {
  object ValueSequenceType {
    def unapply(arg: ValueSequence[_ <: Value]): Option[Value] = {
      if (arg.size == 1) {
        Some(arg.getValues.get(0))
      } else None
    }
  }

  object ValueUnknownType {
    object String {
      def unapply(arg: ValueUnknown): Option[String] = {
        arg.getParameterValue match {
          case s: String => Some(s)
          case _ => None
        }
      }
    }}

  object ValueStringType {
    /**
     * Always matches any ValueString; a null value comes through as None.
     */
    def unapply(arg: ValueString): Some[Option[String]] = Some(Option(arg.getValue))
  }

}

trait ILikeWorkaround { self: OqlRenderer =>
  import ILikeWorkaround._
  import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive.PrimitiveType.{Enum, String => StringType}

  /**
   * Upper-cases one char at a time, so the default locale plays no part and the length is kept,
   * e.g. "abc" becomes "ABC".
   */
  private def toUpperNoLocale(s: String) = s.map(_.toUpper)

  def applyUpperOnExpr(builder: QueryStringBuilder, expr: SelectColumn): Boolean = {
    expr match {
      case selector: SelectorLocation =>
        selector.getMetaPrimitive.getType match {
          case StringType | Enum =>
            builder.append("UPPER(")
            renderExpression(builder, expr)
            builder.append(')')
            true
          case _ =>
            false
        }
      case _ =>
        false
    }
  }

  @annotation.tailrec
  final def applyUpperOnValue(builder: QueryStringBuilder, value: SelectColumn): Boolean = {
    value match {
      // A one-element sequence is unwrapped and tried again, e.g. a sequence holding "x" is
      // handled as "x" itself.
      case ValueSequenceType(singleValue) =>
        applyUpperOnValue(builder, singleValue)
      case vu @ ValueUnknownType.String(value) =>
        renderLikeExpression(
          builder,
          vu.clone().setParameterValue(toUpperNoLocale(value))
        )
        true
      case v@ValueStringType(maybeValue) =>
        renderExpression(
          builder,
          v.clone().setValue(
            maybeValue.map(escapeValue).map(toUpperNoLocale).orNull
          )
        )
        true
      case _ =>
        false
    }
  }
}
