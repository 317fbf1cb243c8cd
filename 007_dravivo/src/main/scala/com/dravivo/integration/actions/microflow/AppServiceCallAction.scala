/*
 * Turns app service call model actions into sub-microflow actions. The factory resolves the
 * referenced app service action in the integration model to get its microflow, parses each
 * parameter mapping's argument into an expression keyed by parameter name, and builds a
 * SubMicroflowAction from these.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.ModelAppServiceCallAction
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, SubMicroflowAction}

import scala.jdk.CollectionConverters._

object AppServiceCallAction {

  /**
   * Only keys with exactly four dot-separated parts are shortened, so "A.B.C.p" is shortened while
   * "A.p" or "p" is used unchanged.
   */
  private val parameterPartsExpectedLength = 4

  /**
    * Creates the factory for app service call actions.
    *
    * @param integration internal integration instance
    * @return action factory
    */
  def apply(integration: InternalIntegration): TypedActionFactory[ModelAppServiceCallAction] = {

      // Type parameter must be repeated
      new TypedActionFactory[ModelAppServiceCallAction] {

        override def create(model: ModelAppServiceCallAction): MicroflowAction = {

          val appServiceActionId = model.getAppServiceAction
          val appServiceAction = integration.model.appServiceActions(appServiceActionId)
          val subMicroflowId = appServiceAction.getMicroflow

          val appServiceCallParameterMappings = model.getParameterMappings
          val outputVariableName = model.getOutputVariableName

          // If two mappings end up with the same name after shortening, toMap keeps the later one.
          val parameterMappings: Map[String, MxExpression] = appServiceCallParameterMappings.asScala.map { parameterMapping =>
            val parameter = parameterMapping.getParameter

            // Qualified parameter keys keep only their last part
            val parameterName = {
              val parts = parameter.split("\\.")
              if (parts.length == parameterPartsExpectedLength) {
                parameter.splitTakeLast(".")
              } else {
                parameter
              }
            }

            val expression = LanguageParser.parseMxExpression(integration.component, parameterMapping.getArgument)
            parameterName -> expression

          }.toMap

          // The output variable is passed only when the name is non-null and getUseVariable is
          // true; otherwise None is passed.
          new SubMicroflowAction(
            integration.component,
            subMicroflowId,
            parameterMappings,
            Option(outputVariableName).filter(_ => model.getUseVariable)
          )
        }
      }
  }

}
