/*
 * SQL Server rules for mapping JDBC errors: finding the failed row of a batch, and naming the
 * state that counts as a serialization failure.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql.BatchUpdateException

import com.dravivo.connectionbus.mapping.{Mapper, SqlState}

abstract class SqlServerMapperBase extends Mapper {
  /**
   * If no update count equals -3, the result is Some(-1) rather than None.
   */
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = {
    // -3 is Statement.EXECUTE_FAILED
    Some(e.getUpdateCounts.indexWhere(_ == -3))
  }

  override def serializationFailureState: List[SqlState] = {
    List(new SqlState(1205, "40001"))
  }
}
