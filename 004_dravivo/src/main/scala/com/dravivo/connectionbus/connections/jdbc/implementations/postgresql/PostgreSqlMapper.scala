/*
 * Maps JDBC type codes to PostgreSQL column types and supplies the limits, SQL state codes and
 * message patterns that the generic mapping layer uses to classify errors. The companion holds the
 * constants and regexes, and the class reads them. Unique-violation handling relies on the two
 * patterns to pull a constraint name or a batch row index out of driver messages.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql

import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.shared.util.MiscUtils.MatchEx

import scala.util.matching.Regex

object PostgreSqlMapper {
  private val MAX_DATABASE_OBJECT_NAME_LENGTH = 63
  /**
   * The greedy leading .* makes this capture the last double-quoted name starting with uniq_,
   * across lines, so a message naming "uniq_user_email" yields uniq_user_email.
   */
  private val ucNamePattern = "(?s).*\"(uniq_[^\"]+)\".*"
  /**
   * Captures the first run of digits, because the leading part admits no digits, so "Batch entry 3
   * ..." yields 3.
   */
  private[postgresql] val UcViolationExceptionIdPattern: Regex = "(?s)[^0-9]*(\\d+).*".r
  // Maximum length of a VARCHAR column
  private val MaxVarcharLength = 65535
}

class PostgreSqlMapper extends Mapper {
  import java.sql.Types._

  /**
   * Types not listed, such as DATE, throw instead of falling back to a default column type.
   */
  override def getSqlColumnDefinition(sqlType: Int): String = {
    sqlType match {
      case BOOLEAN => "bool"
      case BIT => "bool"
      case INTEGER => "int4"
      case BIGINT => "int8"
      case DECIMAL => "decimal"
      case DOUBLE => "float8"
      case FLOAT => "float4"
      case REAL => "float4"
      case SMALLINT => "int2"
      case TIMESTAMP => "timestamp"

      case VARCHAR => "varchar"
      case NVARCHAR => "varchar"
      case LONGNVARCHAR => "text"
      case LONGVARCHAR => "text"

      case BINARY => "bytea"
      case LONGVARBINARY => "bytea"
      case VARBINARY => "bytea"

      case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
    }
  }

  override def getMaxDatabaseObjectNameLength: Int = {
    PostgreSqlMapper.MAX_DATABASE_OBJECT_NAME_LENGTH
  }

  override def connectionErrorState: SqlState = new SqlState(0, "08004")

  override def connectionTimeoutState: SqlState = new SqlState(0, "08001")

  override def dataStoreNotExistState: SqlState = new SqlState(0, "3D000")

  override def uniqueConstraintViolationState: SqlState = new SqlState(0, "23505")

  override def getMinimumMajorVersion: Int = 8

  override def getMinimumMinorVersion: Int = 2

  override def uniqueConstraintNamePattern: Option[String] = {
    Some(PostgreSqlMapper.ucNamePattern)
  }

  /**
   * The digit run is converted with toInt, so a number too large for Int throws
   * NumberFormatException.
   */
  override def getRowIndexOfViolatingObject(e: java.sql.BatchUpdateException): Option[Int] = {
    MatchEx(e.getMessage).whenMatch {
      case PostgreSqlMapper.UcViolationExceptionIdPattern(rowIndex) => rowIndex.toInt
    }
  }

  /**
   * Either of these two states is reported as a serialization failure.
   */
  override def serializationFailureState: List[SqlState] = List(
    new SqlState(0, "40001"),
    new SqlState(0, "40P01")
  )

  override def getMaxStringColumnLength: Int = {
    PostgreSqlMapper.MaxVarcharLength
  }
}
