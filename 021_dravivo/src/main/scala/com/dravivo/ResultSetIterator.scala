package com.dravivo

import java.sql.ResultSet

object ResultSetIterator {
  def wrapResultSet(set: ResultSet): ResultSetIterator =
    ResultSetIteratorFactory.wrapResultSet(set)

  def fromResultSet(set: ResultSet): ResultSetIterator =
    ResultSetIteratorFactory.fromResultSet(set)
}

// Each hasNext call advances the underlying cursor; next returns the result set at its current row.
class ResultSetIterator(resultSet: ResultSet) extends Iterator[ResultSet] {
  /**
   * Calling hasNext twice without next skips a row.
   */
  override def hasNext: Boolean = resultSet.next()

  def getResultSet: ResultSet = resultSet

  /**
   * Never advances the cursor, so repeated calls return the same row.
   */
  override def next(): ResultSet = getResultSet
}
