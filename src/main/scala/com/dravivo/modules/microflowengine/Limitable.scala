package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DecimalValue, DravivoValue, EmptyValue, LongValue}
import com.dravivo.languages.LanguageParser
import com.dravivo.model.microflows.ModelRange
import com.dravivo.systemwideinterfaces.core.IContext

/** Actions whose model range limits how many objects they take. */
trait Limitable {

  /** The most objects to take: one for a first-object range, the limit expression's value, or None for all. */
  def getLimitValue(component: LocalComponent, context: IContext, scopeVariables: Map[String, DravivoValue], range: ModelRange): Option[Int] =
    Option(range) match {
      case None => None
      case Some(r) if r.getSingleObject => Some(1)
      case Some(r) if r.getLimitExpression != null && r.getLimitExpression.trim.nonEmpty =>
        LanguageParser.parseMxExpression(component, r.getLimitExpression).evaluate(Option(context), scopeVariables) match {
          case LongValue(limit) => Some(limit.toInt)
          case DecimalValue(limit) => Some(limit.intValue)
          case EmptyValue => None
          case other => throw new MicroflowException(context, s"The limit '${r.getLimitExpression}' gives no number but '${other.get}'.")
        }
      case _ => None
    }
}
