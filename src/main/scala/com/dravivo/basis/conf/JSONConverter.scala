package com.dravivo.basis.conf

import org.json.{JSONArray, JSONObject}

import scala.jdk.CollectionConverters._

/** Turns JSON values into plain Java values: objects into maps, arrays into lists, JSON null into null. */
object JSONConverter {

  /** The entries of the object, their values converted. */
  def convertToMap(json: JSONObject): Map[String, AnyRef] =
    json.keys().asScala.map(key => key -> convert(json.get(key))).toMap

  private def convert(value: AnyRef): AnyRef = value match {
    case o: JSONObject => convertToMap(o).asJava
    case a: JSONArray => a.iterator().asScala.map(convert).toList.asJava
    case v if JSONObject.NULL.equals(v) => null
    case v => v
  }
}
