package com.dravivo.integration.xml

import java.io.Writer

import com.dravivo.logging.ILogNode
import javax.xml.stream.{XMLOutputFactory, XMLStreamWriter}

/**
 * A StAX writer over the writer whose calls chain. Characters that XML does not allow in text and
 * attribute values are replaced with illegalCharReplacement ("" drops them), and that is logged.
 */
class XMLStreamWriterWrapper(logger: ILogNode, illegalCharReplacement: String, writer: Writer) {

  private val xml: XMLStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer)

  private def legal(text: String): String =
    if (text == null || IllegalCharPolicy.firstIllegal(text) < 0) text
    else {
      logger.warn("Illegal XML characters were replaced in the output.")
      val builder = new StringBuilder(text.length)
      var i = 0
      while (i < text.length) {
        val c = text.charAt(i)
        if (Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text.charAt(i + 1))) {
          builder.append(c).append(text.charAt(i + 1)); i += 2
        } else {
          if (IllegalCharPolicy.isLegal(c) && !Character.isSurrogate(c)) builder.append(c) else builder.append(illegalCharReplacement)
          i += 1
        }
      }
      builder.toString
    }

  def writeStartDocument(encoding: String, version: String): XMLStreamWriterWrapper = { xml.writeStartDocument(encoding, version); this }

  def setDefaultNamespace(uri: String): XMLStreamWriterWrapper = { xml.setDefaultNamespace(uri); this }

  def setPrefix(prefix: String, uri: String): XMLStreamWriterWrapper = { xml.setPrefix(prefix, uri); this }

  def writeStartElement(localName: String): XMLStreamWriterWrapper = { xml.writeStartElement(localName); this }

  def writeStartElement(namespaceUri: String, localName: String): XMLStreamWriterWrapper = { xml.writeStartElement(namespaceUri, localName); this }

  def writeStartElement(prefix: String, localName: String, namespaceUri: String): XMLStreamWriterWrapper = {
    xml.writeStartElement(prefix, localName, namespaceUri); this
  }

  def writeNamespace(prefix: String, uri: String): XMLStreamWriterWrapper = {
    if (prefix == null || prefix.isEmpty) xml.writeDefaultNamespace(uri) else xml.writeNamespace(prefix, uri)
    this
  }

  def writeAttribute(localName: String, value: String): XMLStreamWriterWrapper = { xml.writeAttribute(localName, legal(value)); this }

  def writeAttribute(prefix: String, namespaceUri: String, localName: String, value: String): XMLStreamWriterWrapper = {
    xml.writeAttribute(prefix, namespaceUri, localName, legal(value)); this
  }

  def writeCharacters(text: String): XMLStreamWriterWrapper = { xml.writeCharacters(legal(text)); this }

  def writeEndElement(): XMLStreamWriterWrapper = { xml.writeEndElement(); this }

  def writeEndDocument(): XMLStreamWriterWrapper = { xml.writeEndDocument(); this }

  def flush(): Unit = xml.flush()

  /** Flushes and closes the StAX writer (not the underlying writer). */
  def close(): Unit = { xml.flush(); xml.close() }
}
