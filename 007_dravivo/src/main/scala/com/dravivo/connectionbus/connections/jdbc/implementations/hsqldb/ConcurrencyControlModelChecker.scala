/*
 * Tells whether an HSQLDB database uses MVCC transaction control by reading its system properties,
 * and supplies the command that switches MVCC on.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import java.sql.Connection

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl

import scala.util.Using

object ConcurrencyControlModelChecker {

  private val checkConcurrencyControlModelQuery: String =
    """SELECT CASE "PROPERTY_VALUE" WHEN 'MVCC' THEN true ELSE false END
FROM "INFORMATION_SCHEMA"."SYSTEM_PROPERTIES"
WHERE "PROPERTY_NAME" = 'hsqldb.tx'"""

  /**
   * Using closes the result set and statement even if the query throws. If no property row comes
   * back, the result is false.
   */
  def isMvccOn(connection: Connection): Boolean = {
    Using.resource(connection.createStatement()) { statement =>
      Using.resource(statement.executeQuery(checkConcurrencyControlModelQuery)) { rs =>
        if (rs.next()) {
          rs.getBoolean(1)
        } else {
          false
        }
      }
    }
  }

  /**
   * Each access builds a new command object.
   */
  def enablerCommand: SQLCommand = new SqlCommandImpl("SET DATABASE TRANSACTION CONTROL MVCC")
}
