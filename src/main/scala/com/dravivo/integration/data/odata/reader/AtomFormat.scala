package com.dravivo.integration.data.odata.reader

import javax.xml.namespace.QName
import javax.xml.stream.events
import javax.xml.stream.events.XMLEvent

import com.dravivo.integration.xml.XmlNamespaces.{ATOM_NAMESPACE, DATASERVICES_METADATA_NAMESPACE}

/** The names in an Atom feed of an OData (v2/v3) service, and matchers of the StAX events of such a feed. */
object AtomFormat {
  val Feed = new QName(ATOM_NAMESPACE, "feed")
  val Entry = new QName(ATOM_NAMESPACE, "entry")
  val Link = new QName(ATOM_NAMESPACE, "link")
  val Count = new QName(DATASERVICES_METADATA_NAMESPACE, "count")
  val Properties = new QName(DATASERVICES_METADATA_NAMESPACE, "properties")

  /** Attributes: the title of a link and the null marker of a property. */
  val title = new QName("title")
  val `null` = new QName(DATASERVICES_METADATA_NAMESPACE, "null")

  private val rel = new QName("rel")
  private val href = new QName("href")

  object StartElement {
    def unapply(element: events.StartElement): Some[QName] = Some(element.getName)
  }

  object EndElement {
    def unapply(element: events.EndElement): Some[QName] = Some(element.getName)
  }

  /** A link with rel="next" gives its href: the URL of the next page. */
  object NextPageLink {
    def unapply(event: XMLEvent): Option[String] = event match {
      case element: events.StartElement if element.getName == Link =>
        for {
          relation <- Option(element.getAttributeByName(rel)) if relation.getValue == "next"
          url <- Option(element.getAttributeByName(href))
        } yield url.getValue
      case _ => None
    }
  }
}
