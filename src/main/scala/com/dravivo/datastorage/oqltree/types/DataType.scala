package com.dravivo.datastorage.oqltree.types

/** The type of the value of an expression. */
sealed trait DataType

object DataTypes {
  case object Binary extends DataType
  case object Boolean extends DataType
  case object DateTime extends DataType
  case object Float extends DataType
  case object Integer extends DataType
  case object Long extends DataType

  /** A decimal, optionally with precision and scale. */
  case class Decimal(precision: Option[Int] = None, scale: Option[Int] = None) extends DataType {
    override def toString: java.lang.String = "Decimal" + (precision.toList ++ scale.toList).mkString("(", ", ", ")")
  }

  object Decimal {
    def apply(precision: Int): Decimal = Decimal(Some(precision), None)

    def apply(precision: Int, scale: Int): Decimal = Decimal(Some(precision), Some(scale))
  }

  /** A string, optionally with a maximum length. */
  case class String(length: Option[Int] = None) extends DataType {
    override def toString: java.lang.String = "String" + length.fold("")(l => s"($l)")
  }

  object String {
    def apply(length: Int): String = String(Some(length))
  }

  /** The type of the null literal. */
  case object Nothing extends DataType

  /** A type not known before the query is resolved against the model. */
  case object Unknown extends DataType
}
