/*
 * Queues a named microflow to run in the background on the given queue instead of calling it
 * inline. Parameter expressions are evaluated against the calling microflow's variables and passed
 * to the core microflow call. The action then returns an empty result to its caller.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.{ action, component }
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.microflow.{ Microflow, Result, ReturnValue }

class BackgroundMicroflowAction(component: com.dravivo.basis.component.LocalComponent,
                        microflowName: String,
                        parameterMappings: collection.Map[String, MxExpression],
                        queueName: String)
extends CallMicroflowAction(component, microflowName, parameterMappings, None)  {

  override def name = "EnqueueMicroflow"

  override def execute(microflow: Microflow): ReturnValue = {
    implicit val context: action.Context = microflow.getContext

    // The values are evaluated now and fixed with toMap, so the queued run gets the caller's
    // variables as they were when it was queued.
    val params = parameterMappings.view.mapValues(_.evaluate(Option(context), microflow.getScope.getVariables)).toMap

    component.core.microflowCall(microflowName)
      .withParamValues(params)
      .executeInBackground(context, queueName)

    Result.empty
  }
}
