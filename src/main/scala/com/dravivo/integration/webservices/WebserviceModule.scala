package com.dravivo.integration.webservices

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.webservices.publish.handling.{WebserviceCallHandler, XMLStreamReaderFactory}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * The published SOAP web services of the model, by name and version, and the handling of calls to
 * them (path below the handler: "Name/Version", or "Name" for version 0).
 */
class WebserviceModule(integration: InternalIntegration) {

  lazy val publishedServices: Map[String, Map[Int, ModelVersionedService]] =
    integration.model.webServices.groupBy(_.serviceName).map { case (name, versions) =>
      name -> versions.map(service => service.version -> service).toMap
    }

  private lazy val callHandler = new WebserviceCallHandler(integration, new XMLStreamReaderFactory, publishedServices)

  def handleWebserviceCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    callHandler.processRequest(request, response, path.stripPrefix("/"))
}
