package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil

/**
 * Database sequence that feeds an auto-number column. currentDbValue is the value last handed out
 * by the database (null when unknown). actualStartValue caches the value a renderer read from the
 * database sequence itself, so that a second rename does not advance the sequence again.
 */
class Sequence(column: Column, private var name: String, private var startValue: Long, private var currentDbValue: java.lang.Long) {

  private var actualStartValue: Option[Long] = None

  def getColumn(): Column = column

  def getName(): String = name

  def setName(name: String): Unit = this.name = name

  def getStartValue(): Long = startValue

  def setStartValue(startValue: Long): Unit = this.startValue = startValue

  def getCurrentDbValue(): java.lang.Long = currentDbValue

  def setCurrentDbValue(currentDbValue: java.lang.Long): Unit = this.currentDbValue = currentDbValue

  def getActualStartValue(): Option[Long] = actualStartValue

  def setActualStartValue(value: Long): Unit = actualStartValue = Some(value)

  override def toString: String = toString(0)

  def toString(tabs: Int): String = {
    val sb = new java.lang.StringBuilder
    WhiteSpaceUtil.addTabs(sb, tabs).append("SEQUENCE")
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("name: ").append(name)
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("start value: ").append(startValue)
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("current value: ").append(currentDbValue)
    sb.toString
  }
}
