/*
 * Each write method passes its call straight to a StAX writer that the platform's default
 * XMLOutputFactory makes over the given writer, and returns this so that calls chain. Only
 * attribute values and character text go through the replacement policy first; names, prefixes and
 * namespace URIs are written as given. Callers keep the StAX order: start document, each start
 * element followed by its namespaces and attributes, then content, end elements and end document,
 * then flush or close.
 */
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

  private val policy = new ReplaceIllegalChars(logger, illegalCharReplacement)

  /**
   * A null value goes to the StAX writer unchanged, so the StAX writer, not the policy, decides
   * what null means. Legal text comes back as it is. Otherwise each illegal character is replaced
   * and one warning is logged per call.
   */
  private def legal(text: String): String = if (text == null) text else policy(text)

  def writeStartDocument(encoding: String, version: String): XMLStreamWriterWrapper = { xml.writeStartDocument(encoding, version); this }

  def setDefaultNamespace(uri: String): XMLStreamWriterWrapper = { xml.setDefaultNamespace(uri); this }

  def setPrefix(prefix: String, uri: String): XMLStreamWriterWrapper = { xml.setPrefix(prefix, uri); this }

  def writeStartElement(localName: String): XMLStreamWriterWrapper = { xml.writeStartElement(localName); this }

  def writeStartElement(namespaceUri: String, localName: String): XMLStreamWriterWrapper = { xml.writeStartElement(namespaceUri, localName); this }

  def writeStartElement(prefix: String, localName: String, namespaceUri: String): XMLStreamWriterWrapper = {
    xml.writeStartElement(prefix, localName, namespaceUri); this
  }

  /**
   * A null or empty prefix writes xmlns="uri" and any other prefix writes xmlns:prefix="uri". As
   * with attributes, StAX takes these only straight after a start element.
   */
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
