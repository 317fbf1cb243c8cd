/*
 * These are plain string constants with no logic. Writers pass them as namespace URIs, and each
 * must match the published namespace text exactly, because XML namespaces are compared by their
 * full URI string.
 */
package com.dravivo.integration.xml

/** The XML namespaces the published services write. */
object XmlNamespaces {
  val ATOM_NAMESPACE = "http://www.w3.org/2005/Atom"
  val DATASERVICES_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices"
  val DATASERVICES_METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"
  val DATASERVICES_SCHEME_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme"
  val SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/"
  val XSD_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema"
  val XSI_2001_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"
}
