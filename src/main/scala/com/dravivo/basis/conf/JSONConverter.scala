package com.dravivo.basis.conf

import org.json.JSONObject

import scala.jdk.CollectionConverters._

/** Turns JSON values into plain Java values: objects into maps, arrays into lists, JSON null into null. */
object JSONConverter {

  /** The entries of the object, their values converted (as org.json's toMap converts them). */
  def convertToMap(json: JSONObject): Map[String, AnyRef] = json.toMap.asScala.toMap
}
