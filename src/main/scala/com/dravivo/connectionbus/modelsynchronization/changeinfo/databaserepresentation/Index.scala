/*
 * Holds an index of a table in memory: its name and an ordered list of IndexColumn entries.
 * setName and addColumn return the index so calls can be chained. toString(tabs) prints a header
 * and the name, then each column's own dump one tab deeper.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil

import scala.jdk.CollectionConverters._

/**
 * In-memory model of a database index on a table. Columns keep the order in which they are added.
 */
class Index(table: Table, private var name: String) {

  private val columns = new java.util.ArrayList[IndexColumn]()

  def getTable(): Table = table

  def getName(): String = name

  def setName(name: String): Index = {
    this.name = name
    this
  }

  /**
   * Returns the live list rather than a copy, so edits made through it change this index.
   */
  def getColumns(): java.util.List[IndexColumn] = columns

  def addColumn(indexColumn: IndexColumn): Index = {
    columns.add(indexColumn)
    this
  }

  override def toString: String = toString(0)

  def toString(tabs: Int): String = {
    val sb = new java.lang.StringBuilder
    WhiteSpaceUtil.addTabs(sb, tabs).append("INDEX")
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("index name: ").append(name)
    columns.asScala.foreach { c =>
      WhiteSpaceUtil.addNewLine(sb)
      sb.append(c.toString(tabs + 1))
    }
    sb.toString
  }
}
