/*
 * Maps SOAP 1.1, SOAP 1.2 and XML namespace URIs to their bundled schema resources.
 */
package com.dravivo.integration.xml

import com.dravivo.integration.util.ResourceUtil.fromResource

object XmlSchemas {

  /**
   * All three resources are read when XmlSchemas is first accessed, not on each lookup.
   */
  val KnownXmlSchemas = Map(
    "http://schemas.xmlsoap.org/soap/envelope/" -> fromResource("/soap-envelope-1.1.xsd"),
    "http://www.w3.org/2003/05/soap-envelope"   -> fromResource("/soap-envelope-1.2.xsd"),
    "http://www.w3.org/2001/xml.xsd"            -> fromResource("/xml.xsd")
  )
}
