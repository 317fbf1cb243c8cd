/*
 * The implicit conversion lets a ResultSet call asIterator to get a ResultSetIterator.
 */
package com.dravivo.connectionbus.util

import java.sql.ResultSet

class ResultSetConverter(rs: ResultSet) {

  def asIterator = new ResultSetIterator(rs)

}

object ResultSetConverter {

  implicit def resultSetToIterator(rs: ResultSet) = new ResultSetConverter(rs)

}
