package com.dravivo.integration.data.odata.reader

/** What reading an Atom feed of a consumed OData service gives: entries, the count and the next-page link. */
sealed trait FeedTag

/** An entry: its properties and, by link title, the entries of its inline (expanded) links. */
final case class FeedEntry(properties: Vector[EntryProperty], linkEntries: Map[String, Vector[FeedTag]]) extends FeedTag

/** The inline count of the feed ($inlinecount). */
final case class FeedCount(count: Long) extends FeedTag

/** The URL of the next page of the feed. */
final case class NextLink(url: String) extends FeedTag

/** A property of an entry; value None stands for null. */
sealed trait EntryProperty {
  def name: String
}

/** A property read from the feed, as text. */
final case class EntryValueProperty(name: String, value: Option[String]) extends EntryProperty

/** A property holding an object key (an id of an associated object). */
final case class EntryKeyProperty(name: String, value: Option[Long]) extends EntryProperty
