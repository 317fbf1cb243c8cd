package com.dravivo.integration.model.constants

/** Names of the System module's entities, attributes and associations the integration reads and writes. */
object SystemModuleConstants {
  val FILE_DOCUMENT = "System.FileDocument"
  val HTTP_MESSAGE = "System.HttpMessage"
  val HTTP_MESSAGE_CONTENT = "Content"
  val HTTP_REQUEST = "System.HttpRequest"
  val HTTP_RESPONSE = "System.HttpResponse"
  val HTTP_RESPONSE_STATUS_CODE = "StatusCode"
  val HTTP_RESPONSE_REASON_PHRASE = "ReasonPhrase"
  val HTTP_HEADER = "System.HttpHeader"
  val HTTP_HEADERS_ASSOCIATION = "System.HttpHeaders"
}
