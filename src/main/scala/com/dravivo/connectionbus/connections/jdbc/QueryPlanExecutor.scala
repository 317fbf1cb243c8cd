package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.logging.ILogNode

import java.sql.{PreparedStatement, ResultSet}
import scala.collection.mutable.ListBuffer

/**
 * Runs a prepared EXPLAIN statement and returns the query plan as text for the query-plan log.
 */
trait QueryPlanExecutor {

  def execute(pstmt: PreparedStatement, logNode: ILogNode): String

  /**
   * Joins the first column of every row with line breaks; a plan that comes as one JSON document
   * in a single row is returned as it is.
   */
  protected def toPlan(resultSet: ResultSet): String = {
    val lines = ListBuffer.empty[String]
    while (resultSet.next()) {
      Option(resultSet.getString(1)).foreach(lines += _)
    }
    lines.mkString(System.lineSeparator())
  }
}
