package com.dravivo.modelstorage

import java.util.concurrent.ConcurrentHashMap

import scala.jdk.CollectionConverters._

/**
 * The model types the model store loader can read (qualified type name -> class info). The runtime and its modules
 * register their model classes here before the model is loaded.
 */
class ModelClassRegistry {

  private val classes = new ConcurrentHashMap[String, ClassInfo]()

  /** A later registration of a type name replaces the earlier one. */
  def registerClasses(list: Map[String, ClassInfo]): Unit = classes.putAll(list.asJava)

  /** The class info of the type, if it was registered. */
  def getClassInfo(typeName: String): Option[ClassInfo] = Option(classes.get(typeName))

  def getTypeNames: Set[String] = classes.keySet().asScala.toSet

  /** The type name registered for exactly this class, if any. */
  def getTypeName(elementClass: Class[_]): Option[String] =
    classes.asScala.collectFirst { case (name, info) if info.elementClass == elementClass => name }
}
