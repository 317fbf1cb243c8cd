package com.dravivo.configuration

import com.dravivo.logging.ILogNode

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** A group of settings with their current values, keyed by setting name. */
trait Configuration {

  private val registered: mutable.Map[ConfigParam, ConfigValue] = mutable.LinkedHashMap.empty

  /** The settings of this group with their values: those registered with register, unless a group gives its own. */
  def config: mutable.Map[ConfigParam, ConfigValue] = registered

  def logger: ILogNode

  /** The settings of this group. */
  def keys: Set[ConfigParam] = config.keySet.toSet

  /** Adds the setting name with its type and default value to this group; the parameter reads its current value. */
  protected def register[T](name: String, configType: Configuration.Type[T], default: T): Configuration.Parameter[T] = {
    val param = ConfigParam(name)
    config.synchronized(config(param) = ConfigValue(configType, default))
    new Configuration.Parameter[T](this, param)
  }

  /**
   * Takes the new values of this group's settings from values (setting name -> value); names of
   * other groups are ignored. A value its type cannot parse is logged and the old value kept.
   * Returns the settings whose value changed.
   */
  def updateConfiguration(values: scala.collection.Map[String, Any]): Set[ConfigParam] =
    config.synchronized {
      keys.flatMap { param =>
        values.get(param.name).flatMap { newValue =>
          val current = config(param)
          try {
            val updated = current.withValue(param, newValue)
            if (updated.value != current.value) {
              config(param) = updated
              Some(param)
            } else None
          } catch {
            case e: IllegalArgumentException =>
              Option(logger).foreach(_.error(e.getMessage))
              None
          }
        }
      }
    }
}

/**
 * Typed settings of a group (register): the types parse the values of the settings (text, numbers, booleans,
 * lists as java.util.List and objects as java.util.Map, or lists and objects written as JSON text).
 */
object Configuration {

  /** A registered setting of a group; value is its current value. */
  final class Parameter[T](configuration: Configuration, val param: ConfigParam) {
    def value: T = configuration.config(param).value.asInstanceOf[T]

    /** The text value, unless it is empty or blank. */
    def nonEmptyString(implicit isString: T <:< String): Option[String] =
      Option(value).map(isString).filter(_.trim.nonEmpty)
  }

  /** Parses a value of a setting; a value it cannot take throws IllegalArgumentException. */
  trait Type[+T] extends ConfigTypes.ConfigType {
    def parse(name: String, value: Any): T

    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = parse(param.name, value)
  }

  private def invalid(name: String, value: Any, expected: String): Nothing =
    throw new IllegalArgumentException(s"Invalid value '$value' for setting '$name': $expected expected")

  object StringType extends Type[String] {
    override def parse(name: String, value: Any): String = value match {
      case null => null
      case s: String => s
      case other => other.toString
    }
  }

  object BooleanType extends Type[Boolean] {
    override def parse(name: String, value: Any): Boolean = value match {
      case b: java.lang.Boolean => b.booleanValue
      case s: String if s.trim.equalsIgnoreCase("true") => true
      case s: String if s.trim.equalsIgnoreCase("false") => false
      case _ => invalid(name, value, "true or false")
    }
  }

  object IntType extends Type[Int] {
    override def parse(name: String, value: Any): Int = value match {
      case n: java.lang.Integer => n.intValue
      case n: java.lang.Long if n.longValue.isValidInt => n.intValue
      case n: java.math.BigInteger if n.bitLength < 32 => n.intValue
      case s: String => s.trim.toIntOption.getOrElse(invalid(name, value, "an integer"))
      case _ => invalid(name, value, "an integer")
    }
  }

  /** An optional value: null (or empty text) is None. */
  final case class OptionOf[T](elementType: Type[T]) extends Type[Option[T]] {
    override def parse(name: String, value: Any): Option[T] = value match {
      case null | None => None
      case s: String if s.trim.isEmpty => None
      case Some(v) => Some(elementType.parse(name, v))
      case v => Some(elementType.parse(name, v))
    }
  }

  /** A list of values of the element type. */
  final case class ListOf[T](elementType: Type[T]) extends Type[List[T]] {
    override def parse(name: String, value: Any): List[T] = value match {
      case null => Nil
      case l: java.util.List[_] => l.asScala.toList.map(elementType.parse(name, _))
      case l: Iterable[_] => l.toList.map(elementType.parse(name, _))
      case s: String if s.trim.isEmpty => Nil
      case s: String => parse(name, Json(name, s, new org.json.JSONArray(_).toList))
      case _ => invalid(name, value, "a list")
    }
  }

  /** An object of names with values of the element type. */
  final case class MapOf[T](elementType: Type[T]) extends Type[Map[String, T]] {
    override def parse(name: String, value: Any): Map[String, T] = value match {
      case null => Map.empty
      case m: java.util.Map[_, _] => m.asScala.map { case (k, v) => String.valueOf(k) -> elementType.parse(name, v) }.toMap
      case m: scala.collection.Map[_, _] => m.map { case (k, v) => String.valueOf(k) -> elementType.parse(name, v) }.toMap
      case s: String if s.trim.isEmpty => Map.empty
      case s: String => parse(name, Json(name, s, new org.json.JSONObject(_).toMap))
      case _ => invalid(name, value, "an object")
    }
  }

  private def Json[A](name: String, text: String, read: String => A): A =
    try read(text)
    catch { case e: org.json.JSONException => invalid(name, text, "JSON (" + e.getMessage + ")") }
}
