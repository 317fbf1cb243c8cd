package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil

import scala.jdk.CollectionConverters._

/**
 * Primary key of a table: its columns in key order, the constraint name as the database knows it
 * (null when unknown or unnamed) and, optionally, the index that backs it.
 */
class PrimaryKey {

  private val columns = new java.util.ArrayList[Column]()
  private var name: String = _
  private var index: Index = _

  def addColumn(column: Column): PrimaryKey = {
    columns.add(column)
    this
  }

  def getColumns(): java.util.List[Column] = columns

  def getName(): String = name

  def setName(name: String): Unit = this.name = name

  def getIndex(): Index = index

  def setIndex(index: Index): Unit = this.index = index

  override def toString: String = toString(0)

  def toString(tabs: Int): String = {
    val sb = new java.lang.StringBuilder
    WhiteSpaceUtil.addTabs(sb, tabs).append("PRIMARY KEY")
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("name: ").append(name)
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("columns: ")
      .append(columns.asScala.map(_.getColumnName).mkString(", "))
    if (index != null) {
      WhiteSpaceUtil.addNewLine(sb)
      sb.append(index.toString(tabs + 1))
    }
    sb.toString
  }
}
