/*
 * OSGi component, started at once, that sets up the core runtime and applies configuration-updated
 * events. The runtime reference is injected through setMxRuntime before initialize runs, and
 * activation needs it. Activation creates the configuration, registers its keys, installs it, and
 * registers the model classes and the core microflow action factory. Each update event becomes a
 * settings map that is applied to the runtime's configuration.
 */
package com.dravivo.basis.impl

import com.dravivo.configuration.ConfigurationEventHandler
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.model.ModelClassMap
import com.dravivo.modules.microflowengine.actions.impl.CoreMicroflowActionFactory
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

@Component(
  immediate = true,
  service = Array(classOf[EventHandler]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated")
)
class CorePlugin extends ConfigurationEventHandler {
  private var mxRuntime: MxRuntimeImpl                       = _
  private var config:    MxRuntimeConfigurationImpl = _

  @Reference
  def setMxRuntime(mxRuntime: IMxRuntime): Unit =
    // The injected runtime must be an MxRuntimeImpl, or this cast throws ClassCastException.
    this.mxRuntime = mxRuntime.asInstanceOf[MxRuntimeImpl]

  @Activate
  def initialize(): Unit = {
    config = new MxRuntimeConfigurationImpl(mxRuntime.getLogger("Core"))
    mxRuntime.getConfigurationRegistry.registerConfigurationParams(config.keys)
    mxRuntime.setConfig(config)
    mxRuntime.registerModelClasses(ModelClassMap.classes)
    mxRuntime.registerMicroflowActionFactory(
      new CoreMicroflowActionFactory,
      CoreMicroflowActionFactory.getClasses
    )
  }

  override def getConfiguration: MxRuntimeConfigurationImpl = config

  override def handleEvent(event: Event): Unit = {
    // The parent handler sees every event first, and only the updated topic gets extra handling
    // here.
    super.handleEvent(event)
    event.getTopic match {
      case ConfigurationEventHandler.ConfigurationUpdatedTopic =>
        handleUpdateConfig(event)
      case _ =>
    }
  }

  private def handleUpdateConfig(event: Event): Unit = {
    // Each property of the event is a setting with its new value; the update gets them in a map of its own,
    // so the shared event is never changed.
    val config = new java.util.HashMap[String, Object]()
    // The topic property is dropped because it names the event, not a setting.
    event.getPropertyNames.filterNot(_ == org.osgi.service.event.EventConstants.EVENT_TOPIC)
      .foreach(name => config.put(name, event.getProperty(name)))

    mxRuntime.getConfiguration.updateConfiguration(config, true)
  }
}
