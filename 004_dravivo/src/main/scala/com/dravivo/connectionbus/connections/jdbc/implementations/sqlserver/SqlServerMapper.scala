/*
 * Supplies SQL Server specifics to the generic Mapper: column types for JDBC type codes, size
 * limits, a minimum engine major version of 12, and the SqlState values that identify connection,
 * missing-database, unique-key and deadlock errors.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver

import java.sql.BatchUpdateException

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}

object SqlServerMapper {

  private val MINIMUM_MAJOR_ENGINE_VERSION = 12

  val MaxVarcharLength = 4000

  private val MAX_DATABASE_OBJECT_NAME_LENGTH = 128

  /**
   * The capture group takes the quoted name starting with uniq_, so a message containing
   * 'uniq_users' yields uniq_users.
   */
  private val ucNamePattern = ".*'(uniq_[^']+)'.*"

}

class SqlServerMapper extends Mapper {

  /**
   * Maps java.sql.Types codes, and any code not listed throws ConnectionBusRuntimeException
   * instead of falling back to a default.
   */
  override def getSqlColumnDefinition(sqlType: Int): String = sqlType match {
    case -7 | 16 => "bit" // BIT
    case -5 => "bigint" // BIGINT
    case -4 | -3 | -2 => "varbinary(max)" // LONGVARBINARY, VARBINARY, BINARY
    case -16 | -1 => "nvarchar(max)" // LONGNVARCHAR, LONGVARCHAR
    case -9 | 12 => "nvarchar" // NVARCHAR, VARCHAR
    case 3 => "decimal" // DECIMAL
    case 4 => "int" // INTEGER
    case 5 => "smallint" // SMALLINT
    case 6 | 7 => "real" // REAL, FLOAT
    case 8 => "float(53)" // DOUBLE
    case 93 => "datetime2(3)" // TIMESTAMP
    case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
  }

  override def getMaxDatabaseObjectNameLength: Int = SqlServerMapper.MAX_DATABASE_OBJECT_NAME_LENGTH

  override def connectionErrorState: SqlState = new SqlState(0, "08S01")

  /**
   * Timeouts share the 08S01 state, so the two cannot be told apart by state.
   */
  override def connectionTimeoutState: SqlState = connectionErrorState

  override def dataStoreNotExistState: SqlState = new SqlState(4060, "S0001")

  override def uniqueConstraintViolationState: SqlState = new SqlState(2627, "23000")

  override def getMinimumMajorVersion: Int = SqlServerMapper.MINIMUM_MAJOR_ENGINE_VERSION

  override def getMinimumMinorVersion: Int = 0

  override def uniqueConstraintNamePattern: Option[String] = Some(SqlServerMapper.ucNamePattern)

  /**
   * Takes the first update count equal to EXECUTE_FAILED; if none failed, indexWhere gives -1, so
   * the result is Some(-1), never None.
   */
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = Some(
    e.getUpdateCounts.indexWhere(e => e == java.sql.Statement.EXECUTE_FAILED)
  )

  override def serializationFailureState: List[SqlState] =
    List(new SqlState(1205, "40001"))

  override def getMaxStringColumnLength: Int = SqlServerMapper.MaxVarcharLength
}
