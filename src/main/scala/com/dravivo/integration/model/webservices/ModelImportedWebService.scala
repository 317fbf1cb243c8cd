package com.dravivo.integration.model.webservices

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.ModelProperty

/**
 * A web service the project calls (named by the web service call actions' "ImportedService"): the
 * SOAP version its requests are sent in and whether they are sent as MTOM.
 */
class ModelImportedWebService extends ModelDocument {
  @ModelProperty(name = "Name") protected var name: String = _
  @ModelProperty(name = "SoapVersion") protected var soapVersion: ModelSoapVersion = _
  @ModelProperty(name = "UseMtom") protected var useMtom: Boolean = _

  override def getName: String = name

  def getSoapVersion: ModelSoapVersion = soapVersion

  def getUseMtom: Boolean = useMtom
}
