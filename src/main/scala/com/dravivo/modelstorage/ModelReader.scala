package com.dravivo.modelstorage

import org.json.{JSONArray, JSONObject}

import scala.reflect.ClassTag

/**
 * Reads model elements from the JSON objects of the model data file, each by the class info registered for its type:
 * the type is the object's "$type", or the type the enclosing element expects there.
 */
class ModelReader(registry: ModelClassRegistry) {

  /** The element the JSON object describes; expectedType is used when the object names no "$type". */
  def read[E <: ModelElement](json: JSONObject, expectedType: String)(implicit tag: ClassTag[E]): E = {
    val typeName = json.optString(ModelReader.TypeKey, expectedType)
    val info = registry.getClassInfo(typeName)
      .getOrElse(throw new ModelStoreException(s"Unknown model element type '$typeName' (no model class is registered for it)."))
    info.read(json, this) match {
      case element: E => element
      case other => throw new ModelStoreException(
        s"A model element of type '$typeName' (${other.getClass.getSimpleName}) stands where a ${tag.runtimeClass.getSimpleName} is expected.")
    }
  }

  /** The elements of the JSON array under key (none when the key is absent). */
  def readAll[E <: ModelElement](json: JSONObject, key: String, expectedType: String)(implicit tag: ClassTag[E]): List[E] = {
    val array = Option(json.optJSONArray(key)).getOrElse(new JSONArray())
    (0 until array.length()).map(i => read[E](array.getJSONObject(i), expectedType)).toList
  }

  /** The strings of the JSON array under key (none when the key is absent). */
  def strings(json: JSONObject, key: String): List[String] = {
    val array = Option(json.optJSONArray(key)).getOrElse(new JSONArray())
    (0 until array.length()).map(array.getString).toList
  }

  /** The text under key, or null when it is absent or empty. */
  def text(json: JSONObject, key: String): String = Option(json.optString(key, null)).filter(_.nonEmpty).orNull
}

object ModelReader {
  val TypeKey = "$type"
}

class ModelStoreException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
