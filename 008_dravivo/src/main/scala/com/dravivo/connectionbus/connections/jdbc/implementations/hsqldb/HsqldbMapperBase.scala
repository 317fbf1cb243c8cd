/*
 * Supplies the HSQLDB-specific parts of the mapper: where a failed batch broke off, and which
 * error state marks a serialization failure.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import java.sql.BatchUpdateException

import com.dravivo.connectionbus.mapping.{Mapper, SqlState}

abstract class HsqldbMapperBase extends Mapper {
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] =
    // Uses the number of update counts as the failing row index: three counts means rows 0 to 2
    // succeeded and row 3 failed.
    Some(e.getUpdateCounts.length)

  override def serializationFailureState: List[SqlState] =
    List(SqlState(-4861, "40001"))
}
