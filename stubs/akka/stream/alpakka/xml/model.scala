/*
 * Stand-in for the XML event model of alpakka-xml (akka.stream.alpakka.xml), which Maven Central does not
 * serve for this build. Only the event types the integration code streams are here; they are written to
 * text by com.dravivo.integration.xml.StreamingXmlWriter.
 */
package akka.stream.alpakka.xml

/** An event of an XML document, in document order. */
sealed trait ParseEvent

case object StartDocument extends ParseEvent

case object EndDocument extends ParseEvent

/** A namespace declared on an element; prefix None declares the default namespace. */
final case class Namespace(uri: String, prefix: Option[String] = None)

final case class Attribute(name: String, value: String, prefix: Option[String] = None, namespace: Option[String] = None)

final case class StartElement(localName: String,
                              attributesList: List[Attribute] = List.empty,
                              prefix: Option[String] = None,
                              namespace: Option[String] = None,
                              namespaceCtx: List[Namespace] = List.empty) extends ParseEvent

final case class EndElement(localName: String) extends ParseEvent

final case class Characters(text: String) extends ParseEvent
