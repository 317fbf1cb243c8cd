package com.dravivo.http

import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.ModelHttpHeaderEntry
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * HTTP headers as name/value pairs in their order; a name may occur more than once. Names compare
 * case-insensitively when headers are overridden.
 */
class HttpHeaders(val headers: Vector[(String, String)]) {

  def foreach[U](f: ((String, String)) => U): Unit = headers.foreach(f)

  /** These headers, with every header named in other replaced by other's values; other's new names are added. */
  def overrideWith(other: HttpHeaders): HttpHeaders = {
    val overridden = other.headers.map(_._1.toLowerCase).toSet
    new HttpHeaders(headers.filterNot { case (name, _) => overridden(name.toLowerCase) } ++ other.headers)
  }

  /** The values of the header name (any case), in order. */
  def get(name: String): Vector[String] = headers.collect { case (n, v) if n.equalsIgnoreCase(name) => v }

  override def equals(other: Any): Boolean = other match {
    case that: HttpHeaders => headers == that.headers
    case _ => false
  }

  override def hashCode(): Int = headers.hashCode()

  override def toString: String = headers.map { case (n, v) => s"$n: $v" }.mkString("HttpHeaders(", ", ", ")")
}

object HttpHeaders {
  val Accept = "Accept"
  val `Content-Type` = "Content-Type"
  val `Content-Language` = "Content-Language"
  val `Content-Disposition` = "Content-Disposition"
  val `OData-Version` = "OData-Version"
  val SOAPAction = "SOAPAction"

  /** Attributes of the System module's HttpHeader entity. */
  private val KeyAttribute = "Key"
  private val ValueAttribute = "Value"

  def apply(): HttpHeaders = new HttpHeaders(Vector.empty)

  def apply(headers: Seq[(String, String)]): HttpHeaders = new HttpHeaders(headers.toVector)

  /** The header entries of a model element; each value is a microflow expression evaluated for the microflow (no value: empty). */
  def apply(entries: Vector[ModelHttpHeaderEntry], parser: ExpressionParser, microflow: Option[Microflow]): HttpHeaders =
    new HttpHeaders(entries.map { entry =>
      entry.getKey -> new MicroflowExpression(entry.getValue, parser).evaluateToString(microflow).getOrElse("")
    })

  /** The headers held by HttpHeader objects (a null value becomes empty). */
  def apply(context: IContext, headerObjects: Vector[IDravivoObject]): HttpHeaders =
    new HttpHeaders(headerObjects.map { header =>
      header.getValue[String](context, KeyAttribute) -> Option(header.getValue[String](context, ValueAttribute)).getOrElse("")
    })

  /** Fills new HttpHeader objects with these headers; the caller associates and commits them. */
  private[http] def toObjects(headers: HttpHeaders, create: () => IDravivoObject, context: IContext): Vector[IDravivoObject] =
    headers.headers.map { case (name, value) =>
      val header = create()
      header.setValue(context, KeyAttribute, name)
      header.setValue(context, ValueAttribute, value)
      header
    }
}
