package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import spray.json._

import java.math.MathContext
import scala.jdk.CollectionConverters._

/** Turns member values and feedback arguments into the JSON the client reads. */
object ValueConverter {

  /**
   * Texts and booleans as they are; whole numbers as numbers; decimals as text rounded to the math context; dates as
   * epoch milliseconds; ids and objects as the text of their id; collections as arrays; null as null.
   */
  def convertFeedbackValue(mathContext: MathContext, context: IContext, value: Any): JsValue = value match {
    case null => JsNull
    case s: String => JsString(s)
    case b: java.lang.Boolean => JsBoolean(b)
    case d: java.math.BigDecimal => JsString(d.round(mathContext).toPlainString)
    case d: BigDecimal => JsString(d.bigDecimal.round(mathContext).toPlainString)
    case n: java.lang.Double => JsNumber(n.doubleValue())
    case n: java.lang.Float => JsNumber(n.doubleValue())
    case n: Number => JsNumber(n.longValue())
    case d: java.util.Date => JsNumber(d.getTime)
    case id: IDravivoIdentifier => JsString(id.toLong().toString)
    case o: IDravivoObject => JsString(o.getId().toLong().toString)
    case e: java.lang.Enum[_] => JsString(e.name())
    case m: java.util.Map[_, _] => JsObject(m.asScala.map { case (k, v) => k.toString -> convertFeedbackValue(mathContext, context, v) }.toMap)
    case c: java.util.Collection[_] => JsArray(c.asScala.map(convertFeedbackValue(mathContext, context, _)).toVector)
    case i: Iterable[_] => JsArray(i.map(convertFeedbackValue(mathContext, context, _)).toVector)
    case other => JsString(other.toString)
  }
}
