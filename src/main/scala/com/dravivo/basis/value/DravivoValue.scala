package com.dravivo.basis.value

import java.io.InputStream
import java.util.Date

import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * A value as microflows, expressions and mappings hand it around: empty, a primitive, an object or a list of objects.
 */
sealed trait DravivoValue {
  /** The value, or None when it is empty. */
  def toOption: Option[NonEmptyValue]

  /** The plain value (a String, Long, BigDecimal, Boolean, Date, enumeration value, stream, object or list), null when empty. */
  def get: AnyRef

  def isEmpty: Boolean = toOption.isEmpty
}

object DravivoValue {
  def empty: DravivoValue = EmptyValue

  /** The value holding a plain value: null is empty, an object or a list of objects is an object or list value. */
  def apply(value: Any): DravivoValue = value match {
    case null => EmptyValue
    case v: DravivoValue => v
    case o: IDravivoObject => ObjectValue(o)
    case l: java.util.List[_] => ListValue(l.asScala.toList.asInstanceOf[List[IDravivoObject]])
    case l: Seq[_] => ListValue(l.toList.asInstanceOf[List[IDravivoObject]])
    case other => PrimitiveValue(other).getOrElse(
      throw new IllegalArgumentException(s"No value type holds a ${other.getClass.getName}."))
  }
}

case object EmptyValue extends DravivoValue {
  override def toOption: Option[NonEmptyValue] = None

  override def get: AnyRef = null
}

sealed trait NonEmptyValue extends DravivoValue {
  def value: Any

  override def toOption: Option[NonEmptyValue] = Some(this)

  override def get: AnyRef = value.asInstanceOf[AnyRef]
}

/** A value of an attribute type. */
sealed abstract class PrimitiveValue extends NonEmptyValue {
  /** The value as text. */
  def mkString: String = String.valueOf(value)

  def stringValue: String = mkString
}

object PrimitiveValue {
  /** The primitive value holding a plain value; None for null or a value of no primitive type. */
  def apply(value: Any): Option[PrimitiveValue] = value match {
    case s: String => Some(StringValue(s))
    case i: java.lang.Integer => Some(LongValue(i.longValue))
    case l: java.lang.Long => Some(LongValue(l))
    case i: Int => Some(LongValue(i.toLong))
    case l: Long => Some(LongValue(l))
    case d: java.math.BigDecimal => Some(DecimalValue(d))
    case d: BigDecimal => Some(DecimalValue(d.bigDecimal))
    case d: java.lang.Double => Some(DecimalValue(java.math.BigDecimal.valueOf(d)))
    case b: java.lang.Boolean => Some(BooleanValue(b))
    case b: Boolean => Some(BooleanValue(b))
    case d: Date => Some(DateTimeValue(d))
    case e: IMetaEnumValue => Some(EnumerationValue(e))
    case s: InputStream => Some(BinaryValue(s))
    case _ => None
  }
}

final case class StringValue(value: String) extends PrimitiveValue

object StringValue {
  def of(value: String): StringValue = StringValue(value)
}

/** Integer, long and auto-number values. */
final case class LongValue(value: Long) extends PrimitiveValue

object LongValue {
  def of(value: Long): LongValue = LongValue(value)
}

final case class DecimalValue(value: java.math.BigDecimal) extends PrimitiveValue {
  override def mkString: String = value.toPlainString
}

object DecimalValue {
  def of(value: java.math.BigDecimal): DecimalValue = DecimalValue(value)

  /** The decimal the text gives, None when it is no number. */
  def apply(text: String): Option[DecimalValue] = Try(DecimalValue(new java.math.BigDecimal(text.trim))).toOption
}

final case class BooleanValue(value: Boolean) extends PrimitiveValue

/** A date and time; as text it is ISO 8601 in UTC. */
final case class DateTimeValue(value: Date) extends PrimitiveValue {
  override def mkString: String = DateUtils.createSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(value)

  override def toString: String = mkString
}

object DateTimeValue {
  def of(value: Date): DateTimeValue = DateTimeValue(value)
}

final case class EnumerationValue(value: IMetaEnumValue) extends PrimitiveValue {
  override def mkString: String = value.getIdentifier
}

/** The contents of a binary attribute or a file document. */
final case class BinaryValue(value: InputStream) extends PrimitiveValue

/** An object, with the entity a variable declares for it when known. */
final case class ObjectValue(value: IDravivoObject, declaredType: Option[String] = None) extends NonEmptyValue

/** A list of objects, with the entity a variable declares for it when known. */
final case class ListValue(value: java.util.List[IDravivoObject], declaredType: Option[String] = None) extends NonEmptyValue

object ListValue {
  def apply(value: Seq[IDravivoObject]): ListValue = ListValue(new java.util.ArrayList[IDravivoObject](value.asJava), None)
}
