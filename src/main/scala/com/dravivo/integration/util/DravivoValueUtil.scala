package com.dravivo.integration.util

import java.util.Base64

import com.dravivo.basis.value.{BinaryValue, PrimitiveValue}
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

import scala.util.Try

object DravivoValueUtil {

  /**
   * Primitive values carry their own text (mkString) and toOption; this class stays the name its
   * callers import and adds nothing to them.
   */
  implicit class RichPrimitiveValue(val value: PrimitiveValue) extends AnyVal

  /**
   * The primitive value of the given type that the text stands for, as it comes in a feed
   * (OData/XML text: ISO date-times in UTC, base64 binaries). None for no text.
   */
  def fromString(text: Option[String], dataType: IDataType): Try[Option[PrimitiveValue]] = Try {
    text.flatMap { string =>
      val raw: Any = dataType.getType match {
        case DataTypeEnum.Boolean => java.lang.Boolean.valueOf(string.trim.toBoolean)
        case DataTypeEnum.Integer => java.lang.Integer.valueOf(string.trim)
        case DataTypeEnum.Long => java.lang.Long.valueOf(string.trim)
        case DataTypeEnum.Decimal => new java.math.BigDecimal(string.trim)
        case DataTypeEnum.Datetime => parseDateTime(string.trim)
        case DataTypeEnum.Binary => Base64.getDecoder.decode(string.trim)
        case _ => string
      }
      PrimitiveValue(raw)
    }
  }

  private def parseDateTime(text: String): java.util.Date = {
    // OData gives e.g. 2020-01-31T12:00:00, 2020-01-31T12:00:00.123 or with a zone (Z, +01:00).
    val withZone = if (text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$")) text else text + "Z"
    java.util.Date.from(java.time.OffsetDateTime.parse(withZone).toInstant)
  }

  /** The date-time as an export writes it for the schema type: a date, a time, or else a date-time (UTC, ISO 8601). */
  def formatDateTime(dateTime: com.dravivo.basis.value.DateTimeValue, xmlType: com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType): String = {
    import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
    val pattern = xmlType match {
      case ModelXmlPrimitiveType.DATE => "yyyy-MM-dd"
      case ModelXmlPrimitiveType.TIME => "HH:mm:ss"
      case _ => "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    }
    val format = new java.text.SimpleDateFormat(pattern)
    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"))
    format.format(dateTime.value)
  }

  /** Closes the stream that a value holds (a binary value); other values hold none. */
  private[util] def close(value: Any): Unit = value match {
    case binary: BinaryValue => Option(binary.value).foreach(_.close())
    case _ => ()
  }
}
