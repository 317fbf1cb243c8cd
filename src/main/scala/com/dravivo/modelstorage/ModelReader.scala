package com.dravivo.modelstorage

import java.lang.reflect.{Field, Modifier}
import java.util
import java.util.UUID

import org.json.{JSONArray, JSONObject}

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * Reads model elements from the JSON objects of the model data file, each by the class info registered for its type:
 * the type is the object's "$type", or the type the enclosing element expects there. Elements of annotated model
 * classes (ClassInfo.annotated) may point at other elements by their "id"; those pointers are set once the outermost
 * element has been read.
 */
class ModelReader(registry: ModelClassRegistry) {

  private var depth = 0
  private var containers: List[ModelElement] = Nil
  private val elementsById = mutable.Map[UUID, ModelElement]()
  private var pointers: List[() => Unit] = Nil

  /** The element the JSON object describes; expectedType is used when the object names no "$type". */
  def read[E <: ModelElement](json: JSONObject, expectedType: String)(implicit tag: ClassTag[E]): E = {
    val typeName = json.optString(ModelReader.TypeKey, expectedType)
    val info = registry.getClassInfo(typeName)
      .getOrElse(throw new ModelStoreException(s"Unknown model element type '$typeName' (no model class is registered for it)."))
    depth += 1
    val element = try info.read(json, this) finally depth -= 1
    if (depth == 0) {
      val pending = pointers.reverse
      pointers = Nil
      pending.foreach(_())
    }
    element match {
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

  /** Keeps an element read by a function under its id, so that the store may look it up (e.g. a text). */
  def identify(id: UUID, element: ModelElement): Unit = elementsById(id) = element

  /** The elements read so far that have an id. */
  def identified: Iterable[ModelElement] = elementsById.values

  /** The text under key, or null when it is absent or empty. */
  def text(json: JSONObject, key: String): String = Option(json.optString(key, null)).filter(_.nonEmpty).orNull

  private[modelstorage] def readAnnotated(elementClass: Class[_ <: ModelElement], json: JSONObject): ModelElement = {
    val id = Option(text(json, "id")).map(UUID.fromString).getOrElse(UUID.randomUUID())
    val container = containers.headOption.orNull
    val element = construct(elementClass, id, container)
    elementsById(id) = element
    containers = element :: containers
    try ModelReader.properties(elementClass).foreach { case (field, property) =>
      if (json.has(property.name()) && !json.isNull(property.name())) setProperty(element, field, property, json)
    }
    finally containers = containers.tail
    element
  }

  private def construct(elementClass: Class[_ <: ModelElement], id: UUID, container: ModelElement): ModelElement = {
    val constructors = elementClass.getConstructors.filter(_.getParameterCount == 2).filter(_.getParameterTypes()(0) == classOf[UUID])
    constructors.find(_.getParameterTypes()(1) == classOf[LazyContainer]) match {
      case Some(constructor) => constructor.newInstance(id, new LazyContainer(() => container)).asInstanceOf[ModelElement]
      case None => constructors.find(_.getParameterTypes()(1).isAssignableFrom(classOf[ModelElement])) match {
        case Some(constructor) => constructor.newInstance(id, container).asInstanceOf[ModelElement]
        case None => elementClass.getDeclaredConstructor().newInstance()
      }
    }
  }

  private def setProperty(element: ModelElement, field: Field, property: ModelProperty, json: JSONObject): Unit = {
    val key = property.name()
    val fieldType = field.getType
    if (property.isPointer()) {
      val target = UUID.fromString(json.getString(key))
      pointers ::= { () =>
        field.set(element, elementsById.getOrElse(target, throw new ModelStoreException(
          s"The property '$key' of a ${element.getClass.getSimpleName} points at the element $target, which the model does not hold.")))
      }
    }
    else field.set(element, value(fieldType, property.elementType(), json.get(key), key))
  }

  private def value(valueType: Class[_], elementType: Class[_], json: AnyRef, key: String): AnyRef = json match {
    case array: JSONArray if classOf[util.List[_]].isAssignableFrom(valueType) =>
      val list = new util.ArrayList[AnyRef]()
      (0 until array.length()).foreach(i => list.add(value(elementType, classOf[Object], array.get(i), key)))
      list
    case obj: JSONObject if classOf[ModelElement].isAssignableFrom(valueType) =>
      read[ModelElement](obj, registry.getTypeName(valueType).orNull)
    case _ if valueType == classOf[String] => String.valueOf(json)
    case _ if valueType == java.lang.Boolean.TYPE => java.lang.Boolean.valueOf(String.valueOf(json))
    case _ if valueType == Integer.TYPE => Integer.valueOf(String.valueOf(json))
    case _ if valueType == java.lang.Long.TYPE => java.lang.Long.valueOf(String.valueOf(json))
    case _ if valueType == java.lang.Double.TYPE => java.lang.Double.valueOf(String.valueOf(json))
    case _ if valueType == classOf[UUID] => UUID.fromString(String.valueOf(json))
    case _ =>
      // an enumeration of the model: a Java enum or a sealed class whose companion has valueOf(name)
      val valueOf = try valueType.getMethod("valueOf", classOf[String]) catch {
        case _: NoSuchMethodException => throw new ModelStoreException(
          s"The model property '$key' has a value of type ${valueType.getSimpleName}, which the model reader cannot read.")
      }
      valueOf.invoke(null, String.valueOf(json))
  }
}

object ModelReader {
  val TypeKey = "$type"

  /** The fields of the class and its superclasses marked as model properties, made accessible. */
  private def properties(elementClass: Class[_]): Seq[(Field, ModelProperty)] =
    Iterator.iterate[Class[_]](elementClass)(_.getSuperclass).takeWhile(_ != null).toSeq.reverse
      .flatMap(_.getDeclaredFields.toSeq)
      .filterNot(field => Modifier.isStatic(field.getModifiers))
      .flatMap(field => Option(field.getAnnotation(classOf[ModelProperty])).map { property =>
        field.setAccessible(true)
        field -> property
      })
}

class ModelStoreException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
