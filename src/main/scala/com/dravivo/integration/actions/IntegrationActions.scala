package com.dravivo.integration.actions

import com.dravivo.integration.actions.microflow.{AppServiceCallAction, RestCallAction, TypedActionFactory, WebServiceCallAction}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.model.microflows.ModelMicroflowAction

import scala.jdk.CollectionConverters._

/** Registers the integration's microflow actions with the runtime: each factory for the model action class it builds from. */
object IntegrationActions {

  def factories(integration: InternalIntegration): Seq[TypedActionFactory[_ <: ModelMicroflowAction]] =
    Seq(AppServiceCallAction(integration), RestCallAction(integration), WebServiceCallAction(integration))

  def register(integration: InternalIntegration): Unit =
    factories(integration).foreach { factory =>
      integration.runtime.registerMicroflowActionFactory(factory, Set[Class[_ <: ModelMicroflowAction]](factory.clazz).asJava)
    }
}
