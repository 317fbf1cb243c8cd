package com.dravivo.integration.rest.odata.serialization

import java.io.StringWriter

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.dravivo.basis.value.{LongValue, StringValue}
import com.dravivo.integration.rest.odata.representation.{EdmType, Entry, Feed, Link, Property}
import com.dravivo.integration.xml.FailOnIllegalChar
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.xml.XML

/**
 * The Atom form of OData 3 answers: a feed with its namespaces, escaped text, m:null for empty
 * values, the inline count and the next-page link after the last entry of a full page; a text with
 * a character XML does not allow fails the answer instead of writing a broken document.
 */
class AtomXmlSerializationTest {

  private val DataServices = "http://schemas.microsoft.com/ado/2007/08/dataservices"
  private val Metadata = DataServices + "/metadata"

  private def entry(id: Long, name: Option[String]) =
    Entry(s"http://host/odata/shop/v1/Customers($id)", "Shop.Customer", "2024-01-01T00:00:00.000Z", Nil,
      Iterator(Property("ID", EdmType.Int64, Some(LongValue(id))), Property("Name", EdmType.String, name.map(StringValue))))

  private def write(feed: Feed): String = {
    val system = ActorSystem("atom-test", ConfigFactory.parseString("akka.loglevel = WARNING"), getClass.getClassLoader)
    try {
      implicit val materializer: ActorMaterializer = ActorMaterializer()(system)
      val writer = new StringWriter()
      new AtomXmlSerialization(FailOnIllegalChar).apply(feed, "http://host/odata/shop/v1/", writer)
      writer.toString
    } finally system.terminate()
  }

  @Test
  def feedIsAValidAtomDocument(): Unit = {
    val feed = Feed("http://host/odata/shop/v1/Customers", "Customers", "2024-01-01T00:00:00.000Z", "Customers",
      Iterator(entry(1, Some("Ann & <Bob>")), entry(2, None)), Some(3L), Some(("Customers?$skiptoken=2", 2L)))
    val xml = XML.loadString(write(feed))

    assertEquals("feed", xml.label)
    assertEquals("http://www.w3.org/2005/Atom", xml.namespace)
    assertEquals("3", (xml \ "count").text)
    assertEquals(Metadata, (xml \ "count").head.namespace)
    val properties = xml \ "entry" \ "content" \ "properties"
    assertEquals(Seq("Ann & <Bob>", ""), (properties \ "Name").map(_.text))
    assertEquals(DataServices, (properties \ "Name").head.namespace)
    assertEquals(Seq("", "true"), (properties \ "Name").map(_.attribute(Metadata, "null").map(_.text).getOrElse("")))
    assertEquals(Seq("Edm.Int64", "Edm.Int64"), (properties \ "ID").map(_.attribute(Metadata, "type").get.text))
    // the next link follows the second (last) entry of the full page
    assertEquals(Seq("entry", "entry", "link"), xml.child.filter(_.label != "#PCDATA").map(_.label).takeRight(3))
    assertEquals("Customers?$skiptoken=2", ((xml \ "link").last \ "@href").text)
  }

  @Test
  def illegalCharacterFailsTheAnswer(): Unit = {
    val feed = Feed("id", "Customers", "2024-01-01T00:00:00.000Z", "Customers", Iterator(entry(1, Some("bell \u0007"))), None, None)
    val error = assertThrows(classOf[IllegalArgumentException], () => write(feed))
    assertTrue(error.getMessage.contains("U+0007"), error.getMessage)
  }
}
