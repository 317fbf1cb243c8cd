package com.dravivo.integration.data.odata.reader

import java.io.Reader

import org.json.{JSONArray, JSONObject, JSONTokener}

import scala.jdk.CollectionConverters._

/**
 * Reads an OData 4 JSON answer ({"@odata.count": n, "value": [...], "@odata.nextLink": url}, or a
 * single entity) into the same feed tags as an Atom feed: each object's plain values become its
 * properties (null: no value), nested objects and arrays (expanded navigation properties) become
 * its link entries.
 */
object ReadODataJsonFeed {

  def apply(reader: Reader): Iterator[FeedTag] = {
    val json = new JSONObject(new JSONTokener(reader))
    val count = Option(json.opt("@odata.count")).map(c => FeedCount(c.toString.toLong))
    val next = Option(json.optString("@odata.nextLink", null)).map(NextLink)
    val entries = Option(json.optJSONArray("value")) match {
      case Some(values) => objects(values).map(entry)
      case None => Vector(entry(json))
    }
    (count.toVector ++ entries ++ next.toVector).iterator
  }

  private def objects(array: JSONArray): Vector[JSONObject] =
    (0 until array.length()).toVector.flatMap(i => Option(array.optJSONObject(i)))

  private def entry(json: JSONObject): FeedEntry = {
    val names = json.keySet.asScala.toVector.filterNot(_.contains("@")).sorted
    val properties = names.collect {
      case name if !json.get(name).isInstanceOf[JSONObject] && !json.get(name).isInstanceOf[JSONArray] =>
        EntryValueProperty(name, if (json.isNull(name)) None else Some(json.get(name).toString))
    }
    val links: Map[String, Vector[FeedTag]] = names.collect {
      case name if json.get(name).isInstanceOf[JSONObject] => name -> Vector[FeedTag](entry(json.getJSONObject(name)))
      case name if json.get(name).isInstanceOf[JSONArray] => name -> objects(json.getJSONArray(name)).map(entry)
    }.toMap
    FeedEntry(properties, links)
  }
}
