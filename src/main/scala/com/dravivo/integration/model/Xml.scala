package com.dravivo.integration.model

import akka.stream.alpakka.xml.{Attribute, Characters, EndElement, Namespace, ParseEvent, StartElement}

/**
 * A small builder of XML trees that are written as a stream of events (iterator()). Children given
 * as an iterator are consumed once, when the events are read.
 */
object Xml {

  sealed trait XmlNode {
    def iterator(): Iterator[ParseEvent]
  }

  final case class XmlStartElement(name: String,
                                   prefix: Option[String] = None,
                                   attributes: List[Attribute] = Nil,
                                   namespaces: List[Namespace] = Nil,
                                   children: List[XmlNode] = Nil) extends XmlNode {

    /** Adds the attribute; a null value adds none. */
    def attribute(name: String, value: String): XmlStartElement = attribute(name, value, null)

    def attribute(name: String, value: String, prefix: String): XmlStartElement =
      if (value == null) this else copy(attributes = attributes :+ Attribute(name, value, Option(prefix)))

    /** Declares the default namespace on this element. */
    def namespace(uri: String): XmlStartElement = copy(namespaces = namespaces :+ Namespace(uri))

    def namespace(uri: String, prefix: String): XmlStartElement = copy(namespaces = namespaces :+ Namespace(uri, Some(prefix)))

    def elems(nodes: XmlNode*): XmlStartElement = copy(children = children ++ nodes)

    def elems(nodes: IterableOnce[XmlNode]): XmlStartElement = copy(children = children :+ Xml.elems(nodes))

    override def iterator(): Iterator[ParseEvent] =
      Iterator.single(StartElement(name, attributes, prefix, None, namespaces)) ++
        children.iterator.flatMap(_.iterator()) ++
        Iterator.single(EndElement(name))
  }

  final case class XmlContent(text: String) extends XmlNode {
    override def iterator(): Iterator[ParseEvent] = if (text == null) Iterator.empty else Iterator.single(Characters(text))
  }

  /** Nodes side by side, without an element around them. */
  final class XmlElems(nodes: () => Iterator[XmlNode]) extends XmlNode {
    override def iterator(): Iterator[ParseEvent] = nodes().flatMap(_.iterator())
  }

  def elem(name: String): XmlStartElement = XmlStartElement(name)

  def elem(name: String, prefix: String): XmlStartElement = XmlStartElement(name, Option(prefix))

  def content(text: String): XmlContent = XmlContent(text)

  def elems(nodes: XmlNode*): XmlNode = new XmlElems(() => nodes.iterator)

  def elems(nodes: IterableOnce[XmlNode]): XmlNode = new XmlElems(() => nodes.iterator)

  /** No node at all. */
  val emptyElem: XmlNode = new XmlElems(() => Iterator.empty)
}
