package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil

import scala.jdk.CollectionConverters._

/**
 * In-memory model of a database column. `columnType` is a java.sql.Types code (a string without a
 * length limit is LONGNVARCHAR); length, precision and scale are 0 when not applicable. The default
 * value is kept as text, as stored in the system tables. The setters return the column itself so
 * that clones can be adjusted in one expression.
 */
class Column(
  private var table: Table,
  private var columnName: String,
  private var columnType: Int,
  private var length: Int,
  private var precision: Int,
  private var scale: Int,
  private var defaultValue: String,
  private var autoNumber: Boolean,
  private var required: Boolean
) extends Cloneable {

  private var sequence: Sequence = _

  def getTable(): Table = table
  def setTable(table: Table): Column = { this.table = table; this }

  def getColumnName(): String = columnName
  def setColumnName(columnName: String): Column = { this.columnName = columnName; this }

  def getType(): Int = columnType
  def setType(columnType: Int): Column = { this.columnType = columnType; this }

  def getLength(): Int = length
  def setLength(length: Int): Column = { this.length = length; this }

  def getPrecision(): Int = precision
  def setPrecision(precision: Int): Column = { this.precision = precision; this }

  def getScale(): Int = scale
  def setScale(scale: Int): Column = { this.scale = scale; this }

  def getDefaultValue(): String = defaultValue
  def setDefaultValue(defaultValue: String): Column = { this.defaultValue = defaultValue; this }

  def isAutoNumber(): Boolean = autoNumber
  def setAutoNumber(autoNumber: Boolean): Column = { this.autoNumber = autoNumber; this }

  def isRequired(): Boolean = required
  def setRequired(required: Boolean): Column = { this.required = required; this }

  def getSequence(): Sequence = sequence
  def setSequence(sequence: Sequence): Column = { this.sequence = sequence; this }

  /**
   * The indices of this column's table that contain this column (matched by column name), as the
   * table holds them now.
   */
  def getIndices(): java.util.List[Index] =
    Option(table).map(_.getIndices.asScala.filter(_.getColumns.asScala.exists(_.getColumn.getColumnName == columnName)).toList)
      .getOrElse(Nil).asJava

  /** Copies all properties and keeps the table and sequence references. */
  override def clone(): Column = super.clone().asInstanceOf[Column]

  override def toString: String = toString(0)

  def toString(tabs: Int): String = {
    val sb = new java.lang.StringBuilder
    WhiteSpaceUtil.addTabs(sb, tabs).append("COLUMN")
    val t = tabs + 1
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("column name: ").append(columnName)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("type: ").append(columnType)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("length: ").append(length)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("precision: ").append(precision)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("scale: ").append(scale)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("default value: ").append(defaultValue)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("auto number: ").append(autoNumber)
    WhiteSpaceUtil.addNewLineWithTabs(sb, t).append("required: ").append(required)
    if (sequence != null) {
      WhiteSpaceUtil.addNewLine(sb)
      sb.append(sequence.toString(t))
    }
    sb.toString
  }
}
