package com.dravivo.integration.service.rest.microflowresulthandling

import java.util.Date

import com.dravivo.basis.value._
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants.HTTP_RESPONSE
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.service.rest.HttpResponse
import com.dravivo.integration.service.{ResponseType, ValueResponse}
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, IDravivoObject, IDravivoObjectMember}
import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

/**
 * The answer of a published REST operation from its microflow's result:
 *  - an export mapping of the operation writes the result (JSON, or XML when the caller accepts only XML);
 *  - a System.HttpResponse result, or one given to the microflow as argument, gives status, headers and
 *    content (a primitive result fills an empty content);
 *  - an object or a list of objects without export mapping is written as JSON: each object with its
 *    id ("ID") and its attributes (binary ones left out);
 *  - a primitive result is the body as text; an empty result answers 204 without a body.
 */
object RestMicroflowResultHandler {

  val JsonType = "application/json; charset=utf-8"
  val TextType = "text/plain; charset=utf-8"

  def apply(returnType: IDataType,
            microflowResult: Option[DravivoValue],
            request: IMxRuntimeRequest,
            httpResponse: Option[HttpResponse],
            context: IContext,
            integration: InternalIntegration,
            exportMapping: Option[ModelExportMapping]): ResponseType =
    (microflowResult, httpResponse, exportMapping) match {
      case (Some(ObjectValue(o, _)), _, _) if integration.core.isSubClassOf(HTTP_RESPONSE, o.getType) =>
        HttpResponse(o, context, integration).responseType
      case (result, _, Some(mapping)) =>
        val contentType = if (acceptsOnlyXml(request)) "application/xml" else "application/json"
        val exported = integration.doExportToStream(context, mapping.getQualifiedName, result, shouldValidate = false, Some(contentType))
        val bytes = exported.bytes
        ValueResponse(Some(StringValue(new String(bytes, java.nio.charset.StandardCharsets.UTF_8))),
          httpResponse.map(_.headers).getOrElse(HttpHeaders()).overrideWith(HttpHeaders(Seq("Content-Type" -> s"$contentType; charset=utf-8"))),
          httpResponse.map(_.statusCode).filter(_ > 0).getOrElse(200))
      case (result, Some(response), None) =>
        response.responseType match {
          case value: ValueResponse if value.content.isEmpty =>
            value.copy(content = result.collect { case p: PrimitiveValue => p })
          case other => other
        }
      case (Some(ObjectValue(o, _)), None, None) =>
        ValueResponse(Some(StringValue(toJson(o, context).toString)), HttpHeaders(Seq("Content-Type" -> JsonType)))
      case (Some(ListValue(list, _)), None, None) =>
        val array = new JSONArray()
        list.asScala.foreach(o => array.put(toJson(o, context)))
        ValueResponse(Some(StringValue(array.toString)), HttpHeaders(Seq("Content-Type" -> JsonType)))
      case (Some(p: PrimitiveValue), None, None) =>
        ValueResponse(Some(p), HttpHeaders(Seq("Content-Type" -> (p match {
          case _: BinaryValue => "application/octet-stream"
          case _ => TextType
        }))))
      case _ =>
        ValueResponse(None, HttpHeaders(), 204)
    }

  private def acceptsOnlyXml(request: IMxRuntimeRequest): Boolean =
    Option(request.getHeader("Accept")).exists(accept => accept.contains("xml") && !accept.contains("json"))

  /** The object as JSON: "ID" and its attributes by name (dates in ISO 8601, UTC). */
  def toJson(dravivoObject: IDravivoObject, context: IContext): JSONObject = {
    val json = new JSONObject()
    json.put("ID", dravivoObject.getId.toLong)
    attributes(dravivoObject, context).foreach {
      case (name, null) => json.put(name, JSONObject.NULL)
      case (name, date: Date) => json.put(name, DateTimeValue(date).mkString)
      case (name, decimal: java.math.BigDecimal) => json.put(name, decimal)
      case (name, number: java.lang.Number) => json.put(name, number)
      case (name, bool: java.lang.Boolean) => json.put(name, bool)
      case (name, other) => json.put(name, String.valueOf(other))
    }
    json
  }

  /**
   * The attributes of the object that an answer (JSON here, XML of a published web service) holds,
   * in the order of their names, with their values (null: empty); binary ones are left out.
   */
  def attributes(dravivoObject: IDravivoObject, context: IContext): Seq[(String, AnyRef)] =
    dravivoObject.getMetaObject.getMetaPrimitives.asScala.toSeq.map(_.getName).sorted.filter(dravivoObject.hasMember)
      .map(name => name -> dravivoObject.getValue[AnyRef](context, name))
      .filterNot(_._2.isInstanceOf[java.io.InputStream])
}
