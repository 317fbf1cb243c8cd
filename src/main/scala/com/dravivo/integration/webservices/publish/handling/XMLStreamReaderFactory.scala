package com.dravivo.integration.webservices.publish.handling

import java.io.InputStream

import javax.xml.stream.{XMLInputFactory, XMLStreamReader}

/**
 * Makes the StAX readers of SOAP requests: no DTDs and no external entities, so a request cannot
 * make the runtime read files or other URLs.
 */
class XMLStreamReaderFactory {

  private val factory = {
    val f = XMLInputFactory.newInstance()
    f.setProperty(XMLInputFactory.SUPPORT_DTD, false)
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
    f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true)
    f
  }

  def create(inputStream: InputStream): XMLStreamReader = factory.createXMLStreamReader(inputStream)
}
