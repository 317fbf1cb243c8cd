/*
 * Pairs a table column with the direction it is sorted in within an index. Index keeps these in
 * order and prints each one through toString(tabs), with the column name and direction one tab
 * below the header.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation

import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil

/**
 * One column of an index, with its sort direction.
 */
class IndexColumn(column: Column, sortDirection: SortDirection) {

  def getColumn(): Column = column

  def getSortDirection(): SortDirection = sortDirection

  override def toString: String = toString(0)

  def toString(tabs: Int): String = {
    val sb = new java.lang.StringBuilder
    WhiteSpaceUtil.addTabs(sb, tabs).append("INDEXCOLUMN")
    // A null column prints as null rather than failing on getColumnName.
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("column name: ").append(if (column == null) null else column.getColumnName)
    WhiteSpaceUtil.addNewLineWithTabs(sb, tabs + 1).append("sort direction: ").append(sortDirection)
    sb.toString
  }
}
