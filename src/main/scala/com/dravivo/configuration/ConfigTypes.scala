package com.dravivo.configuration

/**
 * Types of settings. Each parses a value given in the settings (a string or an already typed
 * value) and throws IllegalArgumentException for a value it cannot take.
 */
object ConfigTypes {

  trait ConfigType {
    def parse(param: ConfigParam, value: scala.Any, configTypePropsValues: Map[java.lang.String, scala.Any]): scala.Any
  }

  def asParam(name: java.lang.String): ConfigParam = ConfigParam(name)

  private def invalid(param: ConfigParam, value: scala.Any, expected: java.lang.String): Nothing =
    throw new IllegalArgumentException(s"Invalid value '$value' for setting '${param.name}': $expected expected")

  /** "true" or "false" (exactly), or a boolean. */
  case object Boolean extends ConfigType {
    override def parse(param: ConfigParam, value: scala.Any, props: Map[java.lang.String, scala.Any]): scala.Any = value match {
      case b: java.lang.Boolean => b.booleanValue
      case "true" => true
      case "false" => false
      case _ => invalid(param, value, "true or false")
    }
  }

  /** A whole number in the int range (text or number). */
  case object Int extends ConfigType {
    override def parse(param: ConfigParam, value: scala.Any, props: Map[java.lang.String, scala.Any]): scala.Any = value match {
      case n: java.lang.Integer => n.intValue
      case n: java.lang.Short => n.intValue
      case n: java.lang.Byte => n.intValue
      case n: java.lang.Long if n.longValue.isValidInt => n.intValue
      case s: java.lang.String => s.trim.toIntOption.getOrElse(invalid(param, value, "an integer"))
      case _ => invalid(param, value, "an integer")
    }
  }

  /** A whole number in the long range (text or number). */
  case object Long extends ConfigType {
    override def parse(param: ConfigParam, value: scala.Any, props: Map[java.lang.String, scala.Any]): scala.Any = value match {
      case n: java.lang.Long => n.longValue
      case n: java.lang.Integer => n.longValue
      case n: java.lang.Short => n.longValue
      case n: java.lang.Byte => n.longValue
      case s: java.lang.String => s.trim.toLongOption.getOrElse(invalid(param, value, "a long integer"))
      case _ => invalid(param, value, "a long integer")
    }
  }

  /** Text; other values are taken as their string form. */
  case object String extends ConfigType {
    override def parse(param: ConfigParam, value: scala.Any, props: Map[java.lang.String, scala.Any]): scala.Any = value match {
      case null => null
      case s: java.lang.String => s
      case other => other.toString
    }
  }

  /** A file path (text) or a File. */
  case object File extends ConfigType {
    override def parse(param: ConfigParam, value: scala.Any, props: Map[java.lang.String, scala.Any]): scala.Any = value match {
      case null => null
      case f: java.io.File => f
      case s: java.lang.String => new java.io.File(s)
      case _ => invalid(param, value, "a file path")
    }
  }
}
