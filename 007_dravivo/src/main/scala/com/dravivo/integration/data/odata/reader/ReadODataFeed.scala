package com.dravivo.integration.data.odata.reader

import java.io.Reader
import javax.xml.stream._

import AtomFormat._

import scala.annotation.tailrec
import scala.collection.JavaConverters._

object ReadODataFeed {

  // A feed consists of entries and an optional link element for the next feed URL
  def apply(reader: Reader): Iterator[FeedTag] = {
    val xmlInputFactory = XMLInputFactory.newInstance()
    // Do not resolve DTDs or external entities from the input
    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, java.lang.Boolean.FALSE)
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
    val xmlEventReader = xmlInputFactory.createXMLEventReader(reader)

    // Helpers read from this same reader, so each entry is consumed through its </entry> and its
    // nested entries never reach this iterator as top-level entries.
    xmlEventReader.asScala collect {
      // getElementText consumes through </count>; text that is not a whole number after trimming
      // throws NumberFormatException.
      case StartElement(`Count`) => FeedCount(xmlEventReader.getElementText.trim.toLong)
      case StartElement(`Entry`) => entry(xmlEventReader)
      case nextLink @ NextPageLink(url) => NextLink(url)
    }
  }

  private def atomTitle(element: events.StartElement): Option[String] =
    Option(element.getAttributeByName(title)).map(_.getValue)

  // A link with a title and at least one entry maps its title to those entries
  private def linkEntries(element: events.StartElement, reader: XMLEventReader): Map[String, Vector[FeedEntry]] = {
    val linkTitle = atomTitle(element)
    val entries = linkEntries(reader)

    linkTitle match {
      case Some(title) if entries.nonEmpty => Map(title -> entries)
      case _ => Map()
    }
  }

  // A link contains a list of entries
  @tailrec
  private def linkEntries(reader: XMLEventReader, entries: Vector[FeedEntry] = Vector()): Vector[FeedEntry] =
    reader.nextEvent() match {
      // We complete this stage when we encounter </link>
      case EndElement(`Link`) => entries
      // As we're already past the <feed> opening tag
      // we fast forward to the first entry
      case StartElement(`Feed`) => feed(reader)
      case StartElement(`Entry`) => linkEntries(reader, entries :+ entry(reader))

      // Ignore this event
      case _ => linkEntries(reader, entries)
    }

  // A custom data type consists of property elements
  @tailrec
  private def entryProperties(reader: XMLEventReader, result: Vector[EntryProperty] = Vector()): Vector[EntryProperty] = reader.nextTag() match {
    case element: events.StartElement =>
      val name = element.getName.getLocalPart

      // The text is still read below to move past the end tag, but a null value discards it.
      val isNull = Option(element.getAttributeByName(`null`)).exists(_.getValue.toLowerCase == "true")
      val leading = new StringBuilder
      while (reader.peek().isCharacters && reader.peek().asCharacters().isWhiteSpace)
        leading.append(reader.nextEvent().asCharacters().getData)
      val isObject = reader.peek().isStartElement

      if (isObject) {
        // Ignore entire object if we can't handle embedded objects yet
        ignoreObjectProperty(reader)
        entryProperties(reader, result)
      } else {
        val elementText = if (leading.isEmpty) reader.getElementText else remainingText(reader, leading)
        val newProperty = EntryValueProperty(name, if (isNull) None else Option(elementText))

        entryProperties(
          reader,
          result :+ newProperty
        )
      }

    // Exit when there is no more opening tag
    case _ => result
  }

  /**
   * Reads the nested properties through the object's end tag and drops them with the property's
   * name.
   */
  private def ignoreObjectProperty(reader: XMLEventReader): Vector[EntryProperty] = {
    entryProperties(reader)
  }

  // Reads the rest of a text-only element through its end tag
  @tailrec
  private def remainingText(reader: XMLEventReader, text: StringBuilder): String = reader.nextEvent() match {
    case e if e.isEndElement => text.toString
    case e if e.isCharacters => remainingText(reader, text.append(e.asCharacters().getData))
    case _ => remainingText(reader, text)
  }

  // An entry consists of content or properties or links
  @tailrec
  private def entry(reader: XMLEventReader, properties: Vector[EntryProperty] = Vector(), links: Map[String, Vector[FeedEntry]] = Map()): FeedEntry =
    reader.nextEvent() match {
      case EndElement(`Entry`) => FeedEntry(properties, links)
      // A later link with the same title replaces the earlier one's entries.
      case element @ StartElement(`Link`) => entry(reader, properties, links ++ linkEntries(element, reader))
      // A second properties element replaces, not extends, the first.
      case StartElement(`Properties`) => entry(reader, properties = entryProperties(reader), links)

      // Ignore the rest
      case _ => entry(reader, properties, links)
    }

  // A feed consists of entries
  @tailrec
  private def feed(reader: XMLEventReader, result: Vector[FeedEntry] = Vector()): Vector[FeedEntry] = {
    reader.nextEvent() match {
      case EndElement(`Feed`) => result
      case StartElement(`Entry`) => feed(reader, result :+ entry(reader))

      // Ignore the rest
      case _ => feed(reader, result)
    }
  }
}
