package com.dravivo.datastorage.model

import java.util.Date

/** The data type of an attribute of an entity, with its default value where the type has one. */
sealed trait MemberDataType

/** A data type that may carry a default value. */
sealed trait DefaultValueDataType extends MemberDataType {
  def defaultValue: Option[Any]
}

object DefaultValueDataType {
  /** Matches a data type that has a default value set, giving that value. */
  def unapply(dataType: MemberDataType): Option[Any] = dataType match {
    case withDefault: DefaultValueDataType => withDefault.defaultValue
    case _ => None
  }
}

object MemberDataType {

  /** An automatically numbered long; numbering starts at startValue. */
  final case class Autonumber(startValue: scala.Long = 1L) extends MemberDataType

  case object Binary extends MemberDataType

  final case class Boolean(defaultValue: Option[scala.Boolean] = None) extends DefaultValueDataType

  final case class DateTime(defaultValue: Option[Date] = None) extends DefaultValueDataType

  final case class Decimal(defaultValue: Option[java.math.BigDecimal] = None) extends DefaultValueDataType

  /** An enumeration; values are the names of its values. */
  final case class Enum(values: List[java.lang.String], defaultValue: Option[java.lang.String] = None) extends DefaultValueDataType

  final case class Float(defaultValue: Option[Double] = None) extends DefaultValueDataType

  final case class Integer(defaultValue: Option[Int] = None) extends DefaultValueDataType

  final case class Long(defaultValue: Option[scala.Long] = None) extends DefaultValueDataType

  /** A string; length is its maximum length, None when unlimited. */
  final case class String(length: Option[Int] = None, defaultValue: Option[java.lang.String] = None) extends DefaultValueDataType
}
