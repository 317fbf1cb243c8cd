package com.dravivo.configuration

import org.osgi.service.event.{Event, EventConstants, EventHandler}

/**
 * Applies updated settings to a configuration: each property of a configuration-updated event is a
 * setting name with its new value.
 */
trait ConfigurationEventHandler extends EventHandler {

  def getConfiguration: Configuration

  override def handleEvent(event: Event): Unit =
    if (event.getTopic == ConfigurationEventHandler.ConfigurationUpdatedTopic) {
      val values = event.getPropertyNames.iterator
        .filterNot(name => name == EventConstants.EVENT_TOPIC)
        .map(name => name -> (event.getProperty(name): Any))
        .toMap
      afterConfigurationUpdated(getConfiguration.updateConfiguration(values))
    }

  /** Runs after each configuration-updated event with the settings whose value changed (none: an empty set). */
  protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = ()
}

object ConfigurationEventHandler {
  val ConfigurationUpdatedTopic = "com/dravivo/events/configuration/updated"
}
