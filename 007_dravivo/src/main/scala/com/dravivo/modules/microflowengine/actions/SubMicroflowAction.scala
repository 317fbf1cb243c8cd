/*
 * Runs another microflow synchronously as one step of the current one. It creates the
 * sub-microflow through the engine, copies the evaluated parameters into its scope and executes
 * it. On success the execution's own return value is passed back. On an exception, the error is
 * handled and an error result is chosen from the action's error handling type.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelErrorHandlingType._
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.modules.microflowengine.{MicroflowExecuter, MicroflowUtil}

class SubMicroflowAction(component: LocalComponent,
                         microflowName: String,
                         parameterMappings: collection.Map[String, MxExpression],
                         override val outputVariableName: Option[String])
  extends CallMicroflowAction(component: LocalComponent,
    microflowName: String,
    parameterMappings: collection.Map[String, MxExpression],
    outputVariableName: Option[String]) {

  override def name = "SubMicroflow"

  override def execute(microflow: Microflow): ReturnValue = {
    implicit val context = microflow.getContext
    // Only CONTINUE and CUSTOMWITHOUTROLLBACK set this flag for createMicroflow; every other type
    // passes false.
    val errorHandlingIsContinue = ( errorHandlingType == CONTINUE || errorHandlingType == CUSTOMWITHOUTROLLBACK )
    val subMicroflow = component.microflowEngine.createMicroflow(context, microflowName, errorHandlingIsContinue, Map.empty)

    parameterMappings foreach {
      case (paramName, expression) =>
        // Expressions are evaluated against the caller's variables, not the sub-microflow's scope,
        // so one parameter cannot see another parameter's value.
        val paramValue = expression.evaluate(Option(context), microflow.getScope.getVariables)
        subMicroflow.getScope.setVariable(paramName, paramValue)
    }

    try {
      MicroflowExecuter.executeSync(component, subMicroflow)
    }
    catch {
      case e: Exception => {
        MicroflowUtil.processException(e, microflow, this)
        // After processException, ROLLBACK or CUSTOM gives Error_Rollbacked; any other type, for
        // example CONTINUE, gives Error_NotRollbacked.
        val isRollBacked = ( errorHandlingType == ROLLBACK || errorHandlingType == CUSTOM )
        if ( isRollBacked ) Error_Rollbacked else Error_NotRollbacked
      }
    }
  }
}
