package com.dravivo.integration

/** Paths and log node names of the integration's request handlers. */
object IntegrationConstants {
  /** The published REST services. */
  val RestHandler = "rest/"
  /** The documentation pages of the published REST services. */
  val RestDocHandler = "rest-doc/"
  /** The published SOAP web services. */
  val WebServicesHandler = "ws/"
  val RestPublishLogNodeName = "REST Publish"
  val WebServicesLogNodeName = "WebServices"
}
