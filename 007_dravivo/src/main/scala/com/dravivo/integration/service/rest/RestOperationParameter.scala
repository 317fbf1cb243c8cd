/*
 * Pairs a model REST operation parameter with a lazily held microflow definition, an IDataType
 * built by the integration core, and a shortened microflow parameter name. The companion apply
 * copies the name and parameter type straight from the model and does not evaluate the Eval.
 */
package com.dravivo.integration.service.rest

import cats.Eval
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelRestOperationParameter, ModelRestOperationParameterType}
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.core.IDataType

/**
 * [[com.dravivo.integration.model.rest.ModelRestOperationParameter ]]with attached microflow information.
 */
case class RestOperationParameter(
    microflowDefinition: Eval[RestMicroflowDefinition],
    name: String,
    microflowParameterName: String,
    dataType: IDataType,
    parameterType: ModelRestOperationParameterType,
)

object RestOperationParameter {

  /**
   * The stored microflowParameterName is whatever splitTakeLast(".") returns for the model's
   * qualified microflow parameter, and the model's data type is turned into an IDataType by
   * integration.core.
   */
  def apply(
      microflowDefinition: Eval[RestMicroflowDefinition],
      modelParameter: ModelRestOperationParameter,
      integration: InternalIntegration
  ): RestOperationParameter = RestOperationParameter(
    microflowDefinition = microflowDefinition,
    name = modelParameter.getName,
    microflowParameterName = modelParameter.getMicroflowParameter.splitTakeLast("."),
    dataType = integration.core.createDataType(modelParameter.getDataType),
    parameterType = modelParameter.getParameterType,
  )

}
