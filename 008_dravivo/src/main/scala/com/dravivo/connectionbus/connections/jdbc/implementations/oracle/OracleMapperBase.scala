package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import java.sql.BatchUpdateException

import com.dravivo.connectionbus.mapping.{Mapper, SqlState}

abstract class OracleMapperBase extends Mapper {

  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = {
    /*
    Oracle's jdbc driver doesn't supply the index of the object that produced the error.
    However, Oracle aborts executing a batch after the first error anyway, so the object that produced the error was
    the last one we tried to execute. So we can just return the number of results we did get.
     */
    Some(e.getUpdateCounts.length)
  }

  /**
   * Each entry pairs an Oracle error number with its SQLSTATE. Both count as serialization
   * failures: a deadlock and a failed serializable access.
   */
  override def serializationFailureState = List(
    /*ORA-00060: deadlock detected while waiting for resource*/
    new SqlState(60, "61000"),

    /*ORA-08177: can't serialize access for this transaction*/
    new SqlState(8177, "72000")
  )
}
