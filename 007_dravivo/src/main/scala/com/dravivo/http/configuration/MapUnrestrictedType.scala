/*
 * Turns a configuration value given as a Scala map, a Java map or a JSON object string into a
 * string-to-string map, and throws for any other kind of value.
 */
package com.dravivo.http.configuration

import com.dravivo.configuration.{ConfigParam, ConfigTypes}
import org.json.JSONObject

case object MapUnrestrictedType extends ConfigTypes.ConfigType {
	import scala.jdk.CollectionConverters._

	// Keeps only the entries whose key and value are both strings
	private def parse(map: collection.Map[Any, Any]): Map[String, String] = {
		return map.view.collect {
			case(k: String, v: String) => k -> v
		} .toMap
	}

	private def parse(value: String): Map[String, String] = {
		val obj = new JSONObject(value)
		// Every JSON value becomes a string through toString, so numbers and nested objects are
		// kept as text rather than dropped as the map case drops them.
		obj.keys.asScala.map(key => key -> obj.get(key).toString).toMap
	}

	override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String,Any]): Map[String,String] = value match {
		// Type arguments are erased at runtime, so this case matches any Scala map.
		case map: collection.Map[Any, Any] => parse(map)
		case map: java.util.Map[Any, Any] => parse(map.asScala)
		case str: String => parse(str)
		case _ => throw new RuntimeException(s"Invalid map configuration value '$value'")
	}
}
