/*
 * Builds outgoing HTTP request bodies from a microflow's request-handling model.
 * fromRequestHandling picks a builder by the kind of handling (mapping export, binary expression,
 * form data or string template) and returns a function that is later applied to a Microflow to
 * produce the bytes. Expressions and templates are built once, when that function is created, and
 * are evaluated again on each call. toEntity then wraps the resulting bytes for Apache HttpClient.
 */
package com.dravivo.integration.http

import java.io.InputStream

import com.dravivo.basis.value.{BinaryValue, ObjectValue, PrimitiveValue}
import com.dravivo.core.internal.ICore
import com.dravivo.http.{BinaryFormDataPart, FormData, HttpHeaders, StringFormDataPart}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression, StringTemplate}
import com.dravivo.integration.model.microflows.{ModelBinaryRequestHandling, ModelCustomRequestHandling, ModelFormDataRequestHandling, ModelMappingRequestHandling, ModelRequestHandling}
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.AutoCloseableUtil._
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import org.apache.http.HttpEntity
import org.apache.http.entity.ByteArrayEntity

import scala.jdk.CollectionConverters._

/**
 * Only the form-data builder sets contentType; the other builders leave it None. toEntity wraps
 * the bytes alone and does not pass contentType into the entity.
 */
case class HttpBody(body: Array[Byte], contentType: Option[String]) {
  def toEntity: HttpEntity = new ByteArrayEntity(body)
}

object HttpBody {
  /**
   * A handling of any subtype other than these four raises a MatchError here.
   */
  def fromRequestHandling(requestHandling: ModelRequestHandling, parser: ExpressionParser, integration: InternalIntegration): Microflow => Option[HttpBody] = {
    requestHandling match {
      case mappingHandling: ModelMappingRequestHandling => createFromMapping(mappingHandling, integration)
      case binaryHandling: ModelBinaryRequestHandling => createFromBinary(binaryHandling, parser)
      // The trailing underscore turns the curried method into a Microflow => Some[HttpBody]
      // function, so it matches the other branches.
      case formDataHandling: ModelFormDataRequestHandling => createFromFormData(formDataHandling, parser, integration.core) _
      case customHandling: ModelCustomRequestHandling => createFromTemplate(customHandling, parser)
    }
  }

  private def createFromMapping(mappingHandling: ModelMappingRequestHandling, integration: InternalIntegration): Microflow => Some[HttpBody] = {
    def exportToStream(microflow: Microflow) = {
      val mapping = mappingHandling.getMapping
      val contentType = Some(mappingHandling.getContentType.contentType)
      // The export runs with validation switched off.
      val shouldValidate = false
      val objectToExport = microflow.getScope.getVariable(mappingHandling.getMappingArgumentVariableName)

      integration.doExportToStream(microflow.getContext, mapping, objectToExport, shouldValidate, contentType)
    }

    (microflow: Microflow) => {
      // The model's content type is only handed to the export. The body itself carries None.
      Some(apply(exportToStream(microflow).bytes, contentType = None))
    }
  }

  private def createFromBinary(binaryHandling: ModelBinaryRequestHandling, parser: ExpressionParser): Microflow => Option[HttpBody] = {
    val expression = new MicroflowExpression(binaryHandling.getExpression, parser, DataTypeEnum.Binary)
    microflow => {
      // using closes the evaluated value once the body is built. collect gives None when the
      // expression yields nothing or a value that is neither binary nor primitive.
      using(expression.evaluate(Some(microflow))) { value =>
        value collect {
          case binary: BinaryValue =>
            apply(binary.value.toByteArray, contentType = None)

          case value: PrimitiveValue =>
            // Non-binary primitives are sent as the bytes of their string form, so the number 42
            // becomes the two bytes of "42".
            apply(value.mkString.toByteArray, contentType = None)
        }
      }
    }
  }

  private def createFromFormData(formDataHandling: ModelFormDataRequestHandling, parser: ExpressionParser, core: ICore)(microflow: Microflow): Some[HttpBody] = {
    val parts = formDataHandling.getParts.asScala map { part =>
      val httpHeaders = HttpHeaders(part.getHeaderEntries.asScala.toVector, parser, Some(microflow))
      // Each part's headers and value are evaluated against the current microflow, so one built
      // function serves many calls.
      new MicroflowExpression(part.getValue, parser).evaluate(Some(microflow)) match {
        case Some(value: PrimitiveValue) =>
          StringFormDataPart(part.getKey, value.mkString, httpHeaders)

        case Some(value: ObjectValue) =>
          // Object values are treated as file documents; their "Name" attribute becomes the file name
          val dravivoObject = value.value
          val fileName = Option(dravivoObject.getValue(microflow.getContext, "Name"))
          // The content stream is read fully into memory, then closed by using.
          using(core.getFileDocumentContent(microflow.getContext, dravivoObject)) { content: InputStream =>
            BinaryFormDataPart(part.getKey, content.toByteArray, fileName, httpHeaders)
          }

        case _ =>
          // An empty result or any other value kind becomes a part with an empty string.
          StringFormDataPart(part.getKey, "", httpHeaders)
      }
    }
    val formData = new FormData(parts)
    // The content type comes from FormData, so the caller needs no header of its own for it.
    Some(apply(formData.content, Some(formData.contentType)))
  }

  private def createFromTemplate(customHandling: ModelCustomRequestHandling, parser: ExpressionParser): Microflow => Option[HttpBody] = {
    val template = StringTemplate(customHandling.getTemplate, parser)
    // A template that evaluates to None produces no body.
    microflow => template.evaluate(Some(microflow)) map { string =>
      apply(string.toByteArray, contentType = None)
    }
  }
}
