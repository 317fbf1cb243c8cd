/*
 * Shared PostgreSQL mapping: finds the failing row index in a batch update error message and names
 * the SQL states handled as serialization failures.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.mapping.{Mapper, SqlState}

import java.sql.BatchUpdateException
import scala.util.matching.Regex

abstract class PostgreSqlMapperBase extends Mapper {
  import PostgreSqlMapperBase._

  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] =
    if (e.getMessage != null) {
      e.getMessage match {
        case UcViolationExceptionIdPattern(rowIndex) =>
          Some(rowIndex.toInt)
        case _ =>
          None
      }
    } else {
      None
    }

  override def serializationFailureState: List[SqlState] = List(
    // 40001	SERIALIZATION FAILURE	Transaction cannot be serialized
    new SqlState(0, "40001"),
    // code 40P01: DEADLOCK DETECTED
    new SqlState(0, "40P01")
  )
}

object PostgreSqlMapperBase {
  /**
   * Skips leading non-digits and captures the first run of digits; (?s) lets the trailing .* cross
   * newlines, so "Batch entry 3 failed" yields 3, and a digit-free message gives None.
   */
  private[postgresql] val UcViolationExceptionIdPattern: Regex = """(?s)[^0-9]*(\d+).*""".r
}
