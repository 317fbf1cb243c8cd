/*
 * Runs an import mapping as a microflow action: it resolves the input as a stream, builds an
 * ImportParameter from the mapping call's settings, passes both to the integration's stream
 * importer and shapes the imported objects into the action's result. The variable-based apply
 * converts a named scope variable into a stream inside `using` and then calls the stream-based
 * apply. Conversion and parameter lookup raise a MicroflowException for missing or unsupported
 * inputs. The result is None unless the result handling stores it in a variable.
 */
package com.dravivo.integration.actions

import java.io.InputStream

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.{BinaryValue, ListValue, DravivoValue, ObjectValue, PrimitiveValue}
import com.dravivo.core.internal.ICore
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.{SystemModuleConstants => Constants}
import com.dravivo.integration.model.microflows.ModelResultHandling
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.DravivoObjectUtil.RichDravivoObject
import com.dravivo.integration.util.DravivoValueUtil.RichPrimitiveValue
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.modules.microflowengine
import com.dravivo.modules.microflowengine.Limitable
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.Try

object ImportMappingResult extends Limitable {
  def apply(
    integration: InternalIntegration,
    microflow: Microflow,
    inputVariableName: String,
    resultHandling: ModelResultHandling,
    isValidationRequired: Boolean,
  ): Try[Option[DravivoValue]] = {
    val scopeVariables = microflow.getScope.getVariables
    val input = scopeVariables.get(inputVariableName)
      .flatMap(_.toOption)

    // The stream is built before the delegate runs, so an absent variable or an unsupported object
    // type fails in dravivoValueToStream before any import starts.
    using(dravivoValueToStream(input, integration.core, microflow.getContext))(
      (stream) => ImportMappingResult(integration, microflow, stream, resultHandling, isValidationRequired),
    )
  }

  def apply(
    integration: InternalIntegration,
    microflow: Microflow,
    stream: InputStream,
    resultHandling: ModelResultHandling,
    isValidationRequired: Boolean,
  ): Try[Option[DravivoValue]] = {
    val scopeVariables = microflow.getScope.getVariables
    val context = microflow.getContext
    val importMappingCall = resultHandling.getImportMappingCall
    val parameterVariable = importMappingCall.getMappingArgumentVariableName.toOption
    val mapping = integration.model.importMappings(importMappingCall.getMapping)
    val limit = getLimitValue(
      integration.component,
      context, scopeVariables,
      importMappingCall.getRange,
    )
    // The parameter is looked up against the mapping's declared parameter type, which decides
    // whether a missing argument is an error.
    val parameterObject = getParameter(
      integration.core,
      context,
      scopeVariables,
      mapping.getParameterDataType,
      parameterVariable,
    )

    val parameter = ImportParameter(
      mapping,
      parameterObject,
      Some(importMappingCall.getObjectHandlingBackup),
      isValidationRequired,
      limit,
      importMappingCall.getCommit,
      importMappingCall.getForceSingleOccurrence,
    )

    val results = integration.doImportStream(
      context,
      stream,
      parameter,
      Some(importMappingCall.getContentType.contentType),
    )
    val returnDataType = integration.core.createDataType(resultHandling.getVariableType)

    // When storing, a list return type wraps every imported object, so three objects give a
    // ListValue of three. Any other type keeps only the first object, and an empty import gives
    // None.
    results.map((list) =>
      if (resultHandling.getStoreInVariable) {
        if (returnDataType.isList)
          Some(ListValue(list))
        else
          list.headOption.map(ObjectValue(_))
      }
      else
        None,
    )
  }

  private def dravivoValueToStream(value: Option[DravivoValue], core: ICore, context: Context): InputStream = {
    // Only primitive and object values are converted. Any other value kind, a missing variable, or
    // an object whose content resolves to None ends in the "should not be null" exception below.
    val stream = value.collect {
      case v: PrimitiveValue =>
        Some(primitiveToBinary(v))

      case v: ObjectValue =>
        dravivoObjectToStream(v.value, core, context)

    }

    stream
      .flatten
      .getOrElse(throw new microflowengine.MicroflowException(context, "Variable should not be null"))
  }

  private def dravivoObjectToStream(dravivoObject: IDravivoObject, core: ICore, context: Context): Option[InputStream] = {
    val objectType = dravivoObject.getType
    // HTTP messages are checked before file documents. Their content attribute is read as a
    // primitive, so empty content yields None rather than an empty stream.
    if (core.isSubClassOf(Constants.HTTP_MESSAGE, objectType)) {
      PrimitiveValue(dravivoObject.getValue(context, Constants.HTTP_MESSAGE_CONTENT))
        .map(primitiveToBinary)
    } else if (core.isSubClassOf(Constants.FILE_DOCUMENT, objectType)) {
      dravivoObject.getFileDocumentContent(core, context).map(_.value)
    } else {
      throw new microflowengine.MicroflowException(context, s"Unsupported input variable type $objectType for Import with mapping")
    }
  }

  /**
   * Binary values are streamed as they are. Every other primitive is first rendered to text with
   * mkString.
   */
  private def primitiveToBinary(value: PrimitiveValue): InputStream = {
    value match {
      case v: BinaryValue =>
        v.value
      case v: PrimitiveValue =>
        v.mkString.toInputStream
    }
  }

  private def getParameter(
    core: ICore,
    context: Context,
    scopeVariables: Map[String, DravivoValue],
    parameterDataType: String,
    parameterVariable: Option[String],
  ): Option[DravivoValue] = {
    val dataType = core.createDataType(parameterDataType)
    // Without an argument variable name there is no parameter. An argument holding a list supplies
    // its first element, and an empty list gives None without raising an error.
    parameterVariable.flatMap((variable) => {
      val parameterValue = scopeVariables.get(variable).flatMap(_.toOption)

      parameterValue match {
        // A list argument supplies its first object as the parameter
        case Some(v: ListValue) =>
          v.value
              .asScala
              .headOption
              .map(ObjectValue(_))

        case mv @ _ =>
          // An absent argument is rejected only when the mapping's parameter type is an object or
          // a list. For other types, None is passed on.
          if (mv == None && (dataType.isDravivoObject || dataType.isList))
            throw new microflowengine.MicroflowException(context, s"Parameter object '$variable' should not be empty.")
          mv
      }
    })
  }
}
