/*
 * Turns a configuration value, given as a Java list of maps, a Scala list of maps or a JSON array
 * string, into a Scala list of string maps.
 */
package com.dravivo.storage.s3.internal

import com.dravivo.configuration.{ConfigParam, ConfigTypes}

case object ListOfMapsType extends ConfigTypes.ConfigType {
  import org.json.JSONArray
  import scala.jdk.CollectionConverters._

  override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): List[Map[String, String]] =
    value match {
      // Because of erasure, only the outer collection type is checked here; element and key/value
      // types are not checked at runtime.
      case value: java.util.List[java.util.Map[String, String]] @unchecked => value.asScala.toList.map(_.asScala.toMap)
      case value: List[Map[String, String]] @unchecked                     => value
      case value: String                                                   => parseJson(value)
      case _                                                               => throw new RuntimeException(s"Invalid list configuration value '${value}'")
    }

  private def parseJson(json: String): List[Map[String, String]] = {
    val array = new JSONArray(json)
    val listOfMaps = (0 until array.length).view.map(array.getJSONObject)
    // Each value is stored as its toString, so [{"a":1}] yields List(Map("a" -> "1")); a
    // non-object array element makes getJSONObject throw.
    listOfMaps.map { obj => obj.keys().asScala.map(key => key -> obj.get(key).toString).toMap }.toList
  }

}
