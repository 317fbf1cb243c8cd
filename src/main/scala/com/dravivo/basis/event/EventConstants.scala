package com.dravivo.basis.event

/** Topics of the runtime's events and the names of their properties. */
object EventConstants {
  val ModelLoadedTopic = "com/dravivo/events/model/loaded"
  val ModelRequestTopic = "com/dravivo/events/model/request"
  val RuntimeBeforeStartupActionTopic = "com/dravivo/events/runtime/beforestartupaction"
  val RuntimeBeforeRunningTopic = "com/dravivo/events/runtime/beforerunning"
  val DataBrokerStopTopic = "com/dravivo/events/databroker/stop"

  /** Property of the model-loaded event: the ProjectModelStore. */
  val ModelStore = "modelStore"
  /** Property of the model-loaded event: the ConfigurationRegistry. */
  val ConfigurationRegistry = "configurationRegistry"
}
