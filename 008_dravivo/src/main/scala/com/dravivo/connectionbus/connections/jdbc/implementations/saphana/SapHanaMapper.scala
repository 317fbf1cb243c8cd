/*
 * Maps JDBC column types and vendor error codes to SAP HANA's SQL dialect and error states for the
 * generic Mapper. Column definitions go through the Column overload, which adds a length or
 * precision, and then fall back to the Int overload for the bare type name. Size limits, version
 * minimums and error codes live in the companion object. Failed batch rows are found by their
 * update count, and per-row fallback is requested for every modification type.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.saphana

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.ModificationTypes.ModificationType
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column

import java.sql.BatchUpdateException

class SapHanaMapper(configurator: JdbcDataStoreConfigurator) extends Mapper {

  import java.sql.Types
  import SapHanaMapper._

  /**
   * A length of zero or less counts as unbounded, so it becomes NCLOB, as does anything above
   * 5000.
   */
  private def isLongVarChar(column: Column): Boolean = {
    (column.getLength <= 0) || (column.getLength > MaxVarCharLength)
  }

  override def getMaxStringColumnLength: Int = MaxVarCharLength

  override def getSqlColumnDefinition(column: Column): String = {
    column.getType match {
      case Types.VARCHAR | Types.NVARCHAR =>
        // Example: a length of 6000 or 0 gives NCLOB, and a length of 200 gives NVARCHAR(200);
        // VARCHAR is also emitted as NVARCHAR.
        if (isLongVarChar(column)) {
          getSqlColumnDefinition(Types.LONGNVARCHAR)
        } else {
          s"${getSqlColumnDefinition(Types.NVARCHAR)}(${column.getLength})"
        }

      case Types.DECIMAL =>
        s"${getSqlColumnDefinition(Types.DECIMAL)}(${column.getPrecision}, ${column.getScale})"

      // Any other type goes to the Int overload, which throws ConnectionBusRuntimeException for
      // types it does not list.
      case dataType =>
        getSqlColumnDefinition(dataType)
    }
  }

  override def getSqlColumnDefinition(sqlType: Int): String = {
    sqlType match {
      case Types.REAL | Types.FLOAT => "REAL"
      case Types.DOUBLE => "DOUBLE"
      case Types.DECIMAL => "DECIMAL"
      case Types.NVARCHAR | Types.VARCHAR => "NVARCHAR" // length expected, max. 5000. if more, use NCLOB
      case Types.BOOLEAN => "BOOLEAN"
      case Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY => "BLOB"
      case Types.LONGVARCHAR | Types.LONGNVARCHAR => "NCLOB"
      // BIT has no direct mapping here, so it is stored as TINYINT.
      case Types.BIT => "TINYINT"
      case Types.SMALLINT => "SMALLINT"
      case Types.INTEGER => "INTEGER"
      case Types.BIGINT => "BIGINT"
      case Types.TIMESTAMP => "TIMESTAMP"
      case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
    }
  }

  override def getMinimumMajorVersion(): Int = MinimumMajorVersion

  override def getMinimumMinorVersion(): Int = MinimumMinorVersion

  override def getMaxDatabaseObjectNameLength: Int = MaxDatabaseObjectNameLength

  override def connectionErrorState = SqlState(ConnectionErrorCode, "08000")
  override def connectionTimeoutState = SqlState(ConnectionTimeoutErrorCode, "08001")
  override def dataStoreNotExistState = SqlState(DataStoreNotExistErrorCode, "42000")
  override def uniqueConstraintViolationState = SqlState(UniqueConstraintViolationErrorCode, "23000")
  /**
   * Deadlock and serialization failure share SQL state HY000 and differ only by vendor code.
   */
  override def serializationFailureState = List(SqlState(DeadlockErrorCode, "HY000"), SqlState(SerializationFailureErrorCode, "HY000"))

  override def rollbackedTransactionErrorCodes: Seq[Int] = RollbackedTransactionErrorCodes

  protected override def uniqueConstraintNamePattern = Some(ucNamePattern)

  override def shouldFallbackToPerRowExecution(modificationType: ModificationType) = true

  /**
   * Returns the first batch entry whose update count is EXECUTE_FAILED; if no entry failed,
   * indexWhere yields Some(-1), not None.
   */
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = Some(
    e.getUpdateCounts.indexWhere(_ == java.sql.Statement.EXECUTE_FAILED)
  )
}

object SapHanaMapper {
  val MinimumMajorVersion = 2
  val MinimumMinorVersion = 0
  val MaxVarCharLength = 5000
  val MaxDatabaseObjectNameLength = 127

  val ConnectionErrorCode = 1029
  val ConnectionTimeoutErrorCode = 613
  val DataStoreNotExistErrorCode = 488
  val UniqueConstraintViolationErrorCode = 301
  val DeadlockErrorCode = 133
  val SerializationFailureErrorCode = 138
  /**
   * The range is inclusive from 129 through 133, so DeadlockErrorCode is also counted as a
   * rolled-back transaction.
   */
  val RollbackedTransactionErrorCodes = 129 to 133

  // captures the unique constraint name from the parenthesized part of the error message
  val ucNamePattern = "(?s).*\\((uniq_[^\\)]+)\\).*"
}
