package com.dravivo.m2ee.appcontainer

import com.dravivo.configuration.{ConfigParam, ConfigurationRegistry}
import org.json.{JSONArray, JSONObject}

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._

/**
 * The settings the runtime starts with: a JSON object of setting name -> value (text, number, boolean, list or
 * object), read from the settings file. Relative paths are resolved against the base path: the setting
 * RuntimePath if given (itself relative to the working folder), else the working folder. Without a settings
 * file, or without DatabaseType in it, the runtime uses the built-in database (embedded HSQLDB) under
 * <base path>/data/database.
 * It is the configuration registry too: the runtime's components register the settings they accept.
 */
class Settings(initial: Map[String, AnyRef], defaultBasePath: File) extends ConfigurationRegistry {
  private val values = new ConcurrentHashMap[String, AnyRef](initial.filter(_._2 != null).asJava)
  private val registered = ConcurrentHashMap.newKeySet[ConfigParam]()

  override val basePath: File =
    Option(values.get(Settings.RuntimePath)).map(p => resolve(new File(p.toString), defaultBasePath)).getOrElse(defaultBasePath)
      .getAbsoluteFile
  values.put(Settings.RuntimePath, basePath.getPath)

  override def registerConfigurationParams(keys: Set[ConfigParam]): Unit = registered.addAll(keys.asJava)

  /** The settings some component accepts. */
  def registeredParams: Set[ConfigParam] = registered.asScala.toSet

  def get(name: String): Option[AnyRef] = Option(values.get(name))

  def string(name: String): Option[String] = get(name).map(_.toString.trim).filter(_.nonEmpty)

  def int(name: String, default: Int): Int = get(name) match {
    case Some(n: Number) => n.intValue
    case Some(s) => s.toString.trim.toInt
    case None => default
  }

  /** All settings (name -> value), lists as java.util.List and objects as java.util.Map. */
  def asMap: Map[String, AnyRef] = values.asScala.toMap

  def asJava: java.util.Map[String, AnyRef] = new java.util.HashMap[String, AnyRef](values)

  private def resolve(f: File, base: File): File = if (f.isAbsolute) f else new File(base, f.getPath)
}

object Settings {
  val RuntimePath = "RuntimePath"

  /** The settings of the file, or the defaults (built-in HSQLDB database) when file is None. */
  def read(file: Option[File]): Settings = file match {
    case Some(f) =>
      val text = new String(Files.readAllBytes(f.toPath), StandardCharsets.UTF_8)
      val json = new JSONObject(text)
      new Settings(json.keySet.asScala.map(k => k -> plain(json.get(k))).toMap ++ defaults(json), new File(".").getAbsoluteFile)
    case None =>
      new Settings(defaults(new JSONObject()), new File(".").getAbsoluteFile)
  }

  /** Without a database type, the built-in database: embedded HSQLDB named "default". */
  private def defaults(json: JSONObject): Map[String, AnyRef] =
    if (json.has("DatabaseType")) Map.empty
    else Map("DatabaseType" -> "HSQLDB") ++ (if (json.has("DatabaseName")) Map.empty else Map("DatabaseName" -> "default"))

  private def plain(value: AnyRef): AnyRef = value match {
    case o: JSONObject => o.toMap
    case a: JSONArray => a.toList
    case JSONObject.NULL => null
    case other => other
  }
}
