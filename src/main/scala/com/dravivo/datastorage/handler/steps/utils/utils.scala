package com.dravivo.datastorage.handler.steps.utils

import java.math.{BigDecimal => JBigDecimal}
import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

import scala.util.Try

/**
 * Hands out aliases for tables and expressions of a query.
 */
trait AliasGenerator {
  /** The alias for something named `name`. */
  def next(name: String): String

  /** An alias made of the generator's prefix and the given suffix. */
  def next[A](suffix: A): String = next(String.valueOf(suffix))
}

object AliasGenerator {
  /**
   * Numbered aliases with a prefix: prefix1, prefix2, ... A suffix given to the generic next is
   * appended to the prefix instead of a number.
   */
  def default(prefix: String): AliasGenerator = new AliasGenerator {
    private var counter = 0

    override def next(name: String): String = synchronized {
      counter += 1
      prefix + counter
    }

    override def next[A](suffix: A): String = prefix + String.valueOf(suffix)
  }
}

/**
 * Converts a value given for a query (a parameter value, a literal) to the type of what it is
 * compared with.
 */
trait ValueConverter {
  /** The value as a value of the given type; values that already fit, and nulls, are returned as they are. */
  def convert(value: Any, dataType: DataType): Any
}

/**
 * @param timeZone the time zone in which date texts without a zone are read
 */
class ValueConverterImpl(timeZone: TimeZone) extends ValueConverter {

  private val datePatterns = List("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")

  private def fail(value: Any, dataType: DataType): Nothing =
    throw new AnalysisException(s"Value '$value' cannot be converted to $dataType")

  private def parseDate(text: String): Date = datePatterns.iterator.map { pattern =>
    Try {
      val format = new SimpleDateFormat(pattern)
      format.setLenient(false)
      format.setTimeZone(timeZone)
      format.parse(text.trim)
    }.toOption
  }.collectFirst { case Some(d) => d }.getOrElse(fail(text, DataTypes.DateTime))

  private def formatDate(date: Date): String = {
    val format = new SimpleDateFormat(datePatterns.head)
    format.setTimeZone(timeZone)
    format.format(date)
  }

  override def convert(value: Any, dataType: DataType): Any = (value, dataType) match {
    case (null, _) => null
    case (v: Seq[_], dt) => v.map(convert(_, dt))
    case (v: String, DataTypes.Integer) => Try(Integer.valueOf(v.trim)).getOrElse(fail(v, dataType))
    case (v: String, DataTypes.Long) => Try(java.lang.Long.valueOf(v.trim)).getOrElse(fail(v, dataType))
    case (v: String, DataTypes.Float) => Try(java.lang.Double.valueOf(v.trim)).getOrElse(fail(v, dataType))
    case (v: String, _: DataTypes.Decimal) => Try(new JBigDecimal(v.trim)).getOrElse(fail(v, dataType))
    case (v: String, DataTypes.Boolean) => v.trim.toLowerCase(java.util.Locale.ROOT) match {
      case "true" => java.lang.Boolean.TRUE
      case "false" => java.lang.Boolean.FALSE
      case _ => fail(v, dataType)
    }
    case (v: String, DataTypes.DateTime) => parseDate(v)
    case (v: Number, DataTypes.Integer) => Integer.valueOf(v.intValue())
    case (v: Number, DataTypes.Long) => java.lang.Long.valueOf(v.longValue())
    case (v: Number, DataTypes.Float) => java.lang.Double.valueOf(v.doubleValue())
    case (v: JBigDecimal, _: DataTypes.Decimal) => v
    case (v: scala.math.BigDecimal, _: DataTypes.Decimal) => v.bigDecimal
    case (v: Number, _: DataTypes.Decimal) => new JBigDecimal(v.toString)
    case (v: Number, DataTypes.DateTime) => new Date(v.longValue())
    case (v: Number, _: DataTypes.String) => v.toString
    case (v: java.lang.Boolean, _: DataTypes.String) => v.toString
    case (v: Date, _: DataTypes.String) => formatDate(v)
    case (v, _) => v
  }
}
