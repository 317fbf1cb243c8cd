package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}

import scala.concurrent.Future

/** Runs microflows through the component's action manager, so that each run is on its context's action stack. */
object MicroflowExecuter {

  /** Runs the microflow now; its result is the value of the end event. */
  def executeSync(component: LocalComponent, microflow: Microflow): ReturnValue =
    Result(DravivoValue(component.actionManager.execute(impl(microflow))))

  /** Runs the microflow in the action pool; the future fails with the microflow's error. */
  def execute(component: LocalComponent, microflow: Microflow): Future[AnyRef] =
    component.actionManager.executeAsync(impl(microflow), true)

  private def impl(microflow: Microflow): MicroflowImpl = microflow match {
    case m: MicroflowImpl => m
    case other => throw new MicroflowException(other.getContext, s"The microflow '${other.getName}' is not one of this engine.")
  }
}
