package com.dravivo.integration.webservices.call

import com.dravivo.integration.model.webservices.ModelImportedWebService
import com.dravivo.integration.webservices.SoapVersion

/** An imported web service as its calls use it: the SOAP version of its messages and whether they go as MTOM. */
final case class ImportedService(name: String, soapVersion: SoapVersion, useMtom: Boolean)

object ImportedService {
  /** SOAP 1.1 when the model names no version. */
  def apply(model: ModelImportedWebService): ImportedService =
    ImportedService(model.getQualifiedName, Option(model.getSoapVersion).map(SoapVersion(_)).getOrElse(SoapVersion.Soap11), model.getUseMtom)
}
