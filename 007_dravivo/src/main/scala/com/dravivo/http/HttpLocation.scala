/*
 * Creates HttpLocation values from an optional string, from a base plus query parameters, or by
 * evaluating a microflow expression or string template. Both microflow variants evaluate to an
 * optional string and hand it to apply(Option), so they share its trimming and empty-string
 * fallback.
 */
package com.dravivo.http

import java.net.URI

import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression, StringTemplate}
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modules.microflowengine.microflow.Microflow

object HttpLocation {

  def apply(location: Option[String]): HttpLocation = location match {
    // A present value is trimmed and an absent one becomes the empty location.
    case Some(value) => new HttpLocation(value.trim)
    case None => new HttpLocation("")
  }

  /**
   * Only an empty List skips the query string, so another empty Seq such as Vector() yields a
   * trailing "?". Pairs are joined without encoding: Seq(("a","1"),("b","2")) gives
   * "base?a=1&b=2".
   */
  def apply(location: String, queryParameters: Seq[(String, String)]): HttpLocation = queryParameters match {
    case List() => new HttpLocation(location)
    case params =>
      val queryString = params.map { case (name, value) => s"$name=$value" }.mkString("&")
      new HttpLocation(location + s"?$queryString")
  }

  def fromMicroflowExpression(locationExpression: String, parser: ExpressionParser, microflow: Option[Microflow]): HttpLocation = {
    val expression = MicroflowExpression(locationExpression)(parser)
    apply(expression.evaluateToString(microflow))
  }

  def fromStringTemplate(template: ModelStringTemplate, parser: ExpressionParser, microflow: Option[Microflow]): HttpLocation = {
    apply(StringTemplate(template, parser).evaluate(microflow))
  }

}

case class HttpLocation(location: String) {
  /**
   * URI.create throws IllegalArgumentException when the text isn't valid URI syntax, such as an
   * unencoded space.
   */
  def toUri: URI =
    URI.create(location)

  override def toString(): String =
    location
}
