/*
 * Lists the XML schema primitive types a mapped value can have, one case object each, carrying its
 * stored name. valueOf searches values by exact, case-sensitive name, so "DATE" gives DATE while
 * "date" throws IllegalArgumentException.
 */
package com.dravivo.integration.model.xmlschemas

/** The XML schema type of a mapped value. */
sealed abstract class ModelXmlPrimitiveType(val name: String)

object ModelXmlPrimitiveType {
  case object STRING extends ModelXmlPrimitiveType("STRING")
  case object BOOLEAN extends ModelXmlPrimitiveType("BOOLEAN")
  case object INTEGER extends ModelXmlPrimitiveType("INTEGER")
  case object LONG extends ModelXmlPrimitiveType("LONG")
  case object DECIMAL extends ModelXmlPrimitiveType("DECIMAL")
  case object FLOAT extends ModelXmlPrimitiveType("FLOAT")
  case object DOUBLE extends ModelXmlPrimitiveType("DOUBLE")
  case object DATETIME extends ModelXmlPrimitiveType("DATETIME")
  case object DATE extends ModelXmlPrimitiveType("DATE")
  case object TIME extends ModelXmlPrimitiveType("TIME")
  case object BINARY extends ModelXmlPrimitiveType("BINARY")
  case object ANYTYPE extends ModelXmlPrimitiveType("ANYTYPE")

  /**
   * A new case object must also be added here, or valueOf can't find it.
   */
  val values: Seq[ModelXmlPrimitiveType] = Seq(STRING, BOOLEAN, INTEGER, LONG, DECIMAL, FLOAT, DOUBLE, DATETIME, DATE, TIME, BINARY, ANYTYPE)

  def valueOf(name: String): ModelXmlPrimitiveType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown XML primitive type '$name'."))
}
