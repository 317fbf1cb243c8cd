/*
 * Renders OData entries and feeds as Atom XML and streams the text into a caller's Writer; count
 * queries get a text/plain content type instead. Each public apply builds an element tree, with
 * toXml for an entry and toFeedXml for a feed, then hands it to write. That tree is recursive:
 * links embeds inline feeds or entries through the same two builders, and contentElem turns
 * properties into d: elements. write adds namespaces and xml:base, frames the tree as a document,
 * pushes it through a StreamingXmlWriter using the given IllegalCharPolicy, and blocks until the
 * stream finishes.
 */
package com.dravivo.integration.rest.odata.serialization

import java.io.Writer

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, MediaTypes}
import akka.stream.ActorMaterializer
import akka.stream.alpakka.xml.{EndDocument, ParseEvent, StartDocument}
import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import cats.syntax.show._
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.Xml
import com.dravivo.integration.model.Xml.XmlStartElement
import com.dravivo.integration.rest.odata.representation._
import com.dravivo.integration.rest.query.ODataQuery
import com.dravivo.integration.util.AutoCloseableUtil
import com.dravivo.integration.util.DravivoValueUtil.RichPrimitiveValue
import com.dravivo.integration.xml.{IllegalCharPolicy, StreamingXmlWriter, XmlNamespaces}

import scala.concurrent.Await
import scala.concurrent.duration._

private[serialization] class AtomXmlSerialization(
    policy: IllegalCharPolicy
)(
    implicit materializer: ActorMaterializer
) extends ODataSerialization {

  override def contentType(query: ODataQuery): ContentType =
    // Count queries answer with a bare number, so they get plain text rather than Atom.
    if (query.isCount) {
      ContentTypes.`text/plain(UTF-8)`
    } else {
      val specificType = if (query.isEntry) {
        "entry"
      } else {
        "feed"
      }

      // The type parameter tells clients whether the Atom body is a single entry or a feed.
      MediaTypes.`application/atom+xml`.withParams(Map(
        "type" -> specificType
      )).withCharset(HttpCharsets.`UTF-8`)
    }

  override val extraHeaders: HttpHeaders = HttpHeaders()

  override def apply(
    entry: Entry,
    baseServiceUri: String,
    writer: Writer
  ): Unit =
    write(toXml(entry), baseServiceUri, writer)

  override def apply(
    feed: Feed,
    baseServiceUri: String,
    writer: Writer
  ): Unit =
    write(toFeedXml(feed), baseServiceUri, writer)

  private def write(
    xml: XmlStartElement,
    baseServiceUri: String,
    writer: Writer
  ): Unit = {
    // Namespaces go on the root only: Atom is the default, and "d" and "m" are the prefixes that
    // the child builders use. xml:base gives relative hrefs the service URI as their base.
    val xmlIterator = xml.namespace(XmlNamespaces.ATOM_NAMESPACE)
      .namespace(XmlNamespaces.DATASERVICES_NAMESPACE, "d")
      .namespace(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE, "m")
      .attribute("base", baseServiceUri, "xml")
      .iterator()
    // The tree iterator yields element events only, so the document start and end events are added
    // around it.
    val result = Iterator.single(StartDocument) ++ xmlIterator ++ Iterator.single(EndDocument)
    val sink = Flow[ParseEvent].via(StreamingXmlWriter.newWriter(policy))
      .map(_.utf8String)
      .toMat(Sink.foreach[String](writer.write))(Keep.right)

    // Blocks the calling thread until every chunk has been written to the writer. A stream
    // failure, or a wait past 24 hours, surfaces as an exception from Await.result.
    Await.result(Source.fromIterator(() => result)
      .runWith(sink),
      24.hours)
  }

  private def toFeedXml(feed: Feed): XmlStartElement = {
    val count =
      // Without an inline count the feed gets an empty element instead of m:count.
      feed.count.fold(Xml.emptyElem) { inlineCount =>
        Xml.elem("count", "m").elems(
          Xml.content(inlineCount.toString)
        )
      }
    Xml.elem("feed")
      .elems(
        count,
        Xml.elem("id").elems(
          Xml.content(feed.id)
        ),
        Xml.elem("title").elems(
          Xml.content(feed.title)
        ),
        Xml.elem("updated").elems(
          Xml.content(feed.updateDate)
        ),
        Xml.elem("link")
          .attribute("rel", "self")
          .attribute("title", feed.title)
          .attribute("href", feed.href),
        Xml.elems(
          feed.entries.zipWithIndex.map {
            case (entry, currentIndex) =>
              val entity = toXml(entry)
              // the "next" link follows the entry that fills the page
              feed.nextPageInfo match {
                // The next link is emitted only when there are at least pageSize entries. With
                // pageSize 3, it follows the entry at index 2; with only two entries, no next link
                // appears.
                case Some((linkText, pageSize)) if pageSize == currentIndex + 1 =>
                  Xml.elems(
                    entity,
                    links(
                      Link(
                        rel = "next",
                        feedType = None,
                        title = None,
                        href = linkText))
                  )
                case _ => entity
              }
          }
        )
      )

  }

  private def toXml(entry: Entry): XmlStartElement =
    Xml.elem("entry")
      .elems(
        Xml.elem("id")
          .elems(Xml.content(entry.id)),
        Xml.elem("category")
          .attribute("scheme", XmlNamespaces.DATASERVICES_SCHEME_NAMESPACE)
          .attribute("term", entry.term),
        Xml.elems(
          entry.links map links
        ),
        Xml.elem("title"),
        Xml.elem("updated")
          .elems(Xml.content(entry.updateDate)),
        contentElem(entry.content)
      )

  private def links(links: Link): XmlStartElement = {
    // Options are passed as null when absent. Inline content, when present, is rendered
    // recursively as a nested feed or entry inside m:inline.
    val Link(rel, feedType, title, href, inlineContent) = links
    val link = Xml.elem("link")
      .attribute("rel", rel)
      .attribute("type", feedType.orNull)
      .attribute("title", title.orNull)
      .attribute("href", href)
    inlineContent.fold(link) { content =>
      link.elems(
        Xml.elem("inline", "m")
          .elems(
            content.fold(toFeedXml, toXml)
          )
      )
    }
  }

  /**
   * The properties iterator is consumed once while the tree is built, so the resulting element
   * cannot be rebuilt from the same iterator.
   */
  private def contentElem(properties: Iterator[Property]): XmlStartElement =
    Xml.elem("content")
      .attribute("type", MediaTypes.`application/xml`.value)
      .elems(
        Xml.elem("properties", "m")
          .elems(
            properties.map { property =>
              val edmType = property.edmType
              val name = property.label
              // An absent value still yields a typed d: element, marked m:null="true" with no
              // text. A present value becomes the element's text.
              property.value.fold(
                Xml.elem(name, "d")
                  .attribute("type", edmType.show, "m")
                  .attribute("null", "true", "m")
              )(value =>
                  Xml.elem(name, "d")
                    .attribute("type", edmType.show, "m")
                    .elems(
                      Xml.content(contentToString(value))
                    ))
            }
          )
      )

  /**
   * The value's text comes from mkString, which runs inside AutoCloseableUtil.using wrapped around
   * the value itself.
   */
  private def contentToString(value: PrimitiveValue): String = {
    AutoCloseableUtil.using(Some(value)) { _ => value.mkString }
  }

}
