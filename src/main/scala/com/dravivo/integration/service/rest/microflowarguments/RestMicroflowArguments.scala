package com.dravivo.integration.service.rest.microflowarguments

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.time.{Instant, LocalDate, ZoneOffset}
import java.util.Date

import cats.Eval
import com.dravivo.basis.value._
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.service.rest.{ArgumentParseException, BodyParseException, RestMicroflowDefinition, RestOperationParameter}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

import scala.util.{Failure, Success, Try}

/**
 * The arguments of the microflow of a published REST operation (microflow parameter name -> value,
 * None for empty), read from the request: path arguments, query and form parameters, headers and
 * the body, each turned into the parameter's data type. A parameter of an entity type takes the id
 * of a stored object (or, for the body, the objects the operation's import mapping makes of it).
 * A malformed argument fails with ArgumentParseException (404 for a path argument, else 400).
 */
class RestMicroflowArguments(context: IContext, integration: InternalIntegration, logger: ILogNode)(
  definition: RestMicroflowDefinition,
  request: IMxRuntimeRequest,
  content: Eval[Array[Byte]],
  parameterBundle: Option[HttpMicroflowParameterBundle],
  pathArguments: Map[String, String]) {

  import RestMicroflowArguments._

  lazy val arguments: Try[Map[String, Option[DravivoValue]]] =
    definition.parameters.foldLeft(Try(Map.empty[String, Option[DravivoValue]])) { (result, parameter) =>
      result.flatMap(map => argument(parameter).map(value => map + (parameter.microflowParameterName -> value)))
    }

  def flatMap[B](f: Map[String, Option[DravivoValue]] => Try[B]): Try[B] = arguments.flatMap(f)

  private def argument(parameter: RestOperationParameter): Try[Option[DravivoValue]] = parameter.parameterType match {
    case ModelRestOperationParameterType.PATH => text(parameter, pathArguments.get(parameter.name.toLowerCase))
    case ModelRestOperationParameterType.QUERY | ModelRestOperationParameterType.FORM => text(parameter, Option(request.getParameter(parameter.name)))
    case ModelRestOperationParameterType.HEADER => text(parameter, Option(request.getHeader(parameter.name)))
    case ModelRestOperationParameterType.BODY => body(parameter)
  }

  private def text(parameter: RestOperationParameter, text: Option[String]): Try[Option[DravivoValue]] =
    text.filter(_.nonEmpty) match {
      case None => Success(None)
      case Some(value) =>
        Try(Some(parse(integration, context, parameter.dataType, value))).recoverWith { case e =>
          Failure(ArgumentParseException(s"Invalid value '$value' for parameter '${parameter.name}'.", parameter.parameterType, Some(e)))
        }
    }

  private def body(parameter: RestOperationParameter): Try[Option[DravivoValue]] = {
    val bytes = parameterBundle.map(_.content).getOrElse(content).value
    val contentType = Option(request.getHttpServletRequest.getContentType)
    if (parameter.dataType.isDravivoObject || definition.importMapping.isDefined) {
      definition.importMapping match {
        case None =>
          Failure(BodyParseException(s"The body of the request cannot be read as '${parameter.dataType}' without an import mapping.", parameter.parameterType, None))
        case Some(mapping) =>
          val importParameter = ImportParameter(mapping, None, Some(definition.objectHandlingBackup), isValidationRequired = false, None, definition.commit, forceSingleOccurrence = false)
          integration.doImportStream(context, new ByteArrayInputStream(bytes), importParameter, contentType) match {
            case Success(objects) => Success(objects match {
              case Nil => None
              case List(single) if parameter.dataType.isDravivoObject => Some(ObjectValue(single))
              case many => Some(ListValue(many))
            })
            case Failure(e) => Failure(BodyParseException("The body of the request cannot be imported.", parameter.parameterType, Some(e)))
          }
      }
    } else if (parameter.dataType.getType == DataTypeEnum.Binary) Success(Some(BinaryValue(new ByteArrayInputStream(bytes))))
    else if (bytes.isEmpty) Success(None)
    else text(parameter, Some(new String(bytes, charsetOf(contentType))))
  }
}

object RestMicroflowArguments {

  /**
   * The value of an argument text of the data type: of an entity type, the stored object of the
   * entity (or a specialization) with that id; else a primitive. Throws for a malformed text or an
   * id of no such object.
   */
  def parse(integration: InternalIntegration, context: IContext, dataType: IDataType, text: String): DravivoValue =
    if (dataType.isDravivoObject) {
      val dravivoObject = integration.core.retrieveId(context, integration.core.createDravivoIdentifier(text.trim.toLong))
      if (dravivoObject == null) throw new NoSuchElementException(s"There is no object with id '$text'.")
      if (dravivoObject.getType != dataType.toString && !integration.core.isSubClassOf(dataType.toString, dravivoObject.getType))
        throw new IllegalArgumentException(s"The object with id '$text' is no ${dataType}.")
      ObjectValue(dravivoObject)
    } else primitive(dataType.getType, text)

  /** The value of an argument text of a primitive type; throws for a malformed text. */
  private def primitive(dataType: DataTypeEnum, text: String): PrimitiveValue = dataType match {
    case DataTypeEnum.Integer => LongValue(text.trim.toInt.toLong)
    case DataTypeEnum.Long => LongValue(text.trim.toLong)
    case DataTypeEnum.Decimal => DecimalValue(new java.math.BigDecimal(text.trim))
    case DataTypeEnum.Boolean => text.trim.toLowerCase match {
      case "true" => BooleanValue(true)
      case "false" => BooleanValue(false)
      case other => throw new IllegalArgumentException(s"'$other' is no boolean.")
    }
    case DataTypeEnum.Datetime =>
      val trimmed = text.trim
      DateTimeValue(Try(Date.from(Instant.parse(trimmed)))
        .orElse(Try(Date.from(LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant)))
        .orElse(Try(new Date(trimmed.toLong))).get)
    case DataTypeEnum.Binary => BinaryValue(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
    case _ => StringValue(text)
  }

  private def charsetOf(contentType: Option[String]): java.nio.charset.Charset =
    contentType.flatMap(t => Try(org.apache.http.entity.ContentType.parse(t).getCharset).toOption).flatMap(Option(_))
      .getOrElse(StandardCharsets.UTF_8)
}
