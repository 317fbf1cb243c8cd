package com.dravivo.connectionbus.util

import java.sql.ResultSet

/**
 * Walks the rows of a result set: each element is the result set itself, placed on the next row.
 * The cursor moves when hasNext is asked after a row was handed out, so hasNext may be asked any
 * number of times.
 */
class ResultSetIterator(resultSet: ResultSet) extends Iterator[ResultSet] {

  private var onUnreadRow = false
  private var exhausted = false

  override def hasNext: Boolean = {
    if (!onUnreadRow && !exhausted) {
      onUnreadRow = resultSet.next()
      exhausted = !onUnreadRow
    }
    onUnreadRow
  }

  override def next(): ResultSet = {
    if (!hasNext) throw new NoSuchElementException("No more rows in the result set.")
    onUnreadRow = false
    resultSet
  }
}
