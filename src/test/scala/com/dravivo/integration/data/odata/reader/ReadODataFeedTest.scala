/*
 * Parses Atom XML from a Reader with ReadODataFeed and checks the tags it yields. The inline count
 * comes first, then one FeedEntry per entry holding its properties and the entries of inline
 * links, and the next-page link comes last. Further tests check that an indented complex property
 * is left out and that a document type declaration fails the read.
 */
package com.dravivo.integration.data.odata.reader

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.StringReader

/**
 * Reading an Atom feed of a consumed OData service: entries with their properties (m:null is no
 * value), the entries of an expanded link under the link's title, the inline count and the link
 * to the next page; a document type declaration is refused.
 */
class ReadODataFeedTest {

  /**
   * The first entry has an escaped ampersand, an m:null property and an inline Category feed. The
   * second entry has an empty Name. The feed ends with a next link.
   */
  private val feed =
    """<?xml version="1.0" encoding="utf-8"?>
      |<feed xmlns="http://www.w3.org/2005/Atom" xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices"
      |      xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata">
      |  <m:count>3</m:count>
      |  <title>Products</title>
      |  <entry>
      |    <id>http://127.0.0.1/odata/shop/v1/Products(1L)</id>
      |    <link rel="http://schemas.microsoft.com/ado/2007/08/dataservices/related/Category" title="Category" href="Products(1L)/Category">
      |      <m:inline><feed><entry><content type="application/xml"><m:properties><d:ID>7</d:ID></m:properties></content></entry></feed></m:inline>
      |    </link>
      |    <content type="application/xml">
      |      <m:properties><d:ID m:type="Edm.Int64">1</d:ID><d:Name>Tea &amp; cake</d:Name><d:Price m:null="true"/></m:properties>
      |    </content>
      |  </entry>
      |  <entry><content type="application/xml"><m:properties><d:ID>2</d:ID><d:Name></d:Name></m:properties></content></entry>
      |  <link rel="next" href="http://127.0.0.1/odata/shop/v1/Products?$skiptoken=2"/>
      |</feed>""".stripMargin

  @Test
  def entriesCountAndNextLink(): Unit = {
    // toVector reads the whole feed, so all tags are available for the checks that follow.
    val tags = ReadODataFeed(new StringReader(feed)).toVector
    assertEquals(FeedCount(3), tags.head)
    val entries = tags.collect { case e: FeedEntry => e }
    assertEquals(2, entries.size)
    // Entity references are decoded in values. m:null="true" gives None, and the m:type attribute
    // does not change the value.
    assertEquals(
      Vector(EntryValueProperty("ID", Some("1")), EntryValueProperty("Name", Some("Tea & cake")), EntryValueProperty("Price", None)),
      entries.head.properties)
    // An empty element gives Some(""), not None, which keeps an empty text apart from a null.
    assertEquals(Vector(EntryValueProperty("ID", Some("2")), EntryValueProperty("Name", Some(""))), entries(1).properties)
    // Entries of an inline feed are stored under the link's title attribute, not its rel.
    assertEquals(Vector(FeedEntry(Vector(EntryValueProperty("ID", Some("7"))), Map())), entries.head.linkEntries("Category"))
    assertEquals(NextLink("http://127.0.0.1/odata/shop/v1/Products?$skiptoken=2"), tags.last)
  }

  @Test
  def anIndentedComplexPropertyIsSkipped(): Unit = {
    val indented =
      """<feed xmlns="http://www.w3.org/2005/Atom" xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices"
        |      xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata">
        |  <entry><content type="application/xml"><m:properties>
        |    <d:ID>1</d:ID>
        |    <d:Address>
        |      <d:City>Delft</d:City>
        |    </d:Address>
        |    <d:Name>Ann</d:Name>
        |  </m:properties></content></entry>
        |</feed>""".stripMargin
    // Address has child elements, so it yields no property, and the properties on either side of
    // it are still read in order.
    val entries = ReadODataFeed(new StringReader(indented)).collect { case e: FeedEntry => e }.toVector
    assertEquals(Vector(EntryValueProperty("ID", Some("1")), EntryValueProperty("Name", Some("Ann"))), entries.head.properties)
  }

  @Test
  def aDocumentTypeDeclarationIsRefused(): Unit = {
    // The declaration defines an external entity that the entry then uses. Reading must fail
    // instead of resolving it.
    val withEntity = """<?xml version="1.0"?><!DOCTYPE feed [<!ENTITY x SYSTEM "file:///etc/passwd">]>""" +
      """<feed xmlns="http://www.w3.org/2005/Atom"><entry>&x;</entry></feed>"""
    // toVector forces the whole read, so any exception counts, whether it is raised when the
    // reader is created or while reading.
    assertThrows(classOf[Exception], () => ReadODataFeed(new StringReader(withEntity)).toVector)
  }
}
