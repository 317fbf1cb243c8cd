/*
 * Builds a RestMicroflowDefinition that says which microflow to call for a published REST
 * operation, or for the authentication microflow of a published REST or OData service. REST
 * parameters become RestOperationParameter values that each hold a deferred handle on the
 * definition they belong to. Service-level definitions never carry an import mapping and always
 * use IGNORE backup handling with commit without events.
 */
package com.dravivo.integration.service.rest

import cats.Eval
import cats.implicits._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.integration.util.StringUtil._
import com.dravivo.model.microflows.ModelCommitEnum

import scala.jdk.CollectionConverters._

object RestMicroflowDefinition {
  def apply(operation: rest.ModelPublishedRestServiceOperation, integration: InternalIntegration): RestMicroflowDefinition = {
    val microflowName = operation.getMicroflow
    // The mapping stays None both when the operation names no import mapping and when the name is
    // not found in the model's import mappings.
    val importMapping = operation.getImportMapping.toOption.flatMap(integration.model.importMappings.get)
    // parameters and definition refer to each other, so both are lazy and the back reference is deferred
    lazy val parameters: List[RestOperationParameter] = operation.getParameters.asScala.view.map(RestOperationParameter(Eval.later(definition), _, integration)).toList
    lazy val definition = new RestMicroflowDefinition(
      microflowName = microflowName,
      parameters = parameters,
      importMapping = importMapping,
      objectHandlingBackup = operation.getObjectHandlingBackup,
      commit = operation.getCommit
    )
    // Returning the definition forces it, which in turn builds the parameter list, so each
    // parameter's Eval.later later yields this same memoized instance.
    definition
  }

  def apply(service: rest.ModelPublishedRestService, integration: InternalIntegration): Option[RestMicroflowDefinition] = {
    // Gives None when the service has no authentication microflow, so callers must handle a
    // service without one.
    service.getAuthenticationMicroflow.toOption.map { microflowName =>
      lazy val parameters: List[RestOperationParameter] = service.getParameters.asScala.view.map(RestOperationParameter(Eval.later(definition), _, integration)).toList
      lazy val definition = new RestMicroflowDefinition(
        microflowName = microflowName,
        parameters = parameters,
        importMapping = None,
        objectHandlingBackup = ModelObjectHandlingBackupEnum.IGNORE,
        commit = ModelCommitEnum.YESWITHOUTEVENTS
      )
      definition
    }
  }

  def apply(service: rest.ModelPublishedODataService, integration: InternalIntegration): Option[RestMicroflowDefinition] = {
    service.getAuthenticationMicroflow.toOption.map { microflowName =>
      // OData authentication takes no parameters, so no back reference is needed and the
      // definition is built directly.
      new RestMicroflowDefinition(
        microflowName = microflowName,
        parameters = Nil,
        importMapping = None,
        objectHandlingBackup = ModelObjectHandlingBackupEnum.IGNORE,
        commit = ModelCommitEnum.YESWITHOUTEVENTS
      )
    }
  }

}

case class RestMicroflowDefinition(microflowName: String,
                                   parameters: List[RestOperationParameter],
                                   importMapping: Option[ModelImportMapping],
                                   objectHandlingBackup: ModelObjectHandlingBackupEnum,
                                   commit: ModelCommitEnum)
