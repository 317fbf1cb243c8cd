/*
 * Models one mapped attribute of an entity, holding its names and data type and, optionally, a
 * sequence that makes it autonumber. The names are checked on construction, and the int type code,
 * length and default value are derived once from the data type. toString(indentation) renders
 * everything as an indented, multi-line block, with the sequence's own block nested one level
 * deeper.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping

import java.util.UUID
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil
import com.dravivo.connectionbus.util.SqlWriter
import com.dravivo.datastorage.model.{MemberDataType, NameValidation}

case class Attribute(guid: UUID, entity: Entity, attributeName: String,
                     columnName: String, dataType: MemberDataType) {

  // Both checks run in the primary constructor body, so every instance passes through them,
  // including those built by the auxiliary constructor.
  NameValidation.validateAttributeName(attributeName)
  SqlWriter.validateName(columnName)

  /**
   * Mutable after construction: None means the attribute is not autonumber, and
   * setAttributeSequence switches it on.
   */
  private var attributeSequence: Option[AttributeSequence] = None

  /**
   * Builds the MemberDataType from a raw type code, length and default value before delegating to
   * the primary constructor.
   */
  def this(guid: UUID, entity: Entity, attributeName: String, columnName: String,
    dataType: Int, length: Int, defaultValue: String) {
    this(guid, entity, attributeName, columnName, DatabasePrimitiveType.toMemberDataType(dataType, length, defaultValue))
  }

  def getGuid = guid

  def getEntity = entity

  def getEntityGuid = entity.guid

  def getAttributeName = attributeName

  def getColumnName = columnName

  def getType = dataType

  // the tuple type is ascribed as a whole, so a null default value is accepted
  val (getTypeAsInt, getLength, getDefaultValue): (Int, Int, String) = DatabasePrimitiveType.extract(dataType)

  /**
   * Precision and scale are fixed constants that do not depend on dataType.
   */
  def getPrecision = 28

  def getScale = 8

  def isAutoNumber = attributeSequence.isDefined

  def setAttributeSequence(attributeSequence: AttributeSequence) {
    // Option(...) maps a null argument to None, so passing null turns autonumber off again.
    this.attributeSequence = Option(attributeSequence)
  }

  def getAttributeSequence: AttributeSequence = {
    // Returns null when no sequence is set, so callers should check isAutoNumber first, as
    // addCreateAttributeCommands does.
    attributeSequence.orNull
  }

  override def toString: String = {
    toString(0)
  }

  def toString(indentation: Int): String = {
    val sb = new StringBuilder
    WhiteSpaceUtil.addTabs(sb, indentation)
      .append("ATTRIBUTE")
    val subindentation = indentation + 1
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("guid: ").append(getGuid)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("attribute name: ").append(getAttributeName)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("column name: ").append(getColumnName)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("type: ").append(getType)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("length: ").append(getLength)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("precision: ").append(getPrecision)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("scale: ").append(getScale)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("default value: ").append(getDefaultValue)
    WhiteSpaceUtil.addNewLineWithTabs(sb, subindentation)
      .append("is autonumber: ").append(isAutoNumber)

    // The sequence block is appended straight after the last line at subindentation, with no
    // newline added here.
    attributeSequence.foreach(s => sb.append(s.toString(subindentation)))

    sb.toString()
  }
}
