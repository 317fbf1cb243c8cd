package com.dravivo.integration

/**
 * A failure of a published web service call, answered as a SOAP fault: the fault code ("Client":
 * the request is wrong, "Server": the service failed), the fault string, and optionally the actor
 * and a detail message.
 */
class WebserviceException(faultCode: String, faultString: String, cause: Throwable, faultActor: String, detail: String)
  extends Exception(faultString, cause) {

  def this(faultCode: String, faultString: String) = this(faultCode, faultString, null, null, null)

  def this(faultCode: String, faultString: String, cause: Throwable) = this(faultCode, faultString, cause, null, null)

  def getFaultCode: String = faultCode

  def getFaultString: String = faultString

  def getFaultActor: String = faultActor

  def getDetail: String = detail
}
