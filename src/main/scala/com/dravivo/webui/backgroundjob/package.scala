package com.dravivo.webui

import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

/** What the background job serializers read from a JSON array: its elements as they are. */
package object backgroundjob {

  implicit class JSONArrayCollections(private val jsonArray: JSONArray) extends AnyVal {
    /** The elements (objects, arrays, numbers, texts, JSONObject.NULL), in order. */
    def toCollection: java.util.Collection[AnyRef] = jsonArray.iterator().asScala.toList.asJava

    /** The elements, each of which must be a JSON object. */
    def toJSONObjectCollection: java.util.Collection[JSONObject] = jsonArray.iterator().asScala.map {
      case o: JSONObject => o
      case other => throw new IllegalArgumentException(s"'$other' is no JSON object.")
    }.toList.asJava
  }
}
