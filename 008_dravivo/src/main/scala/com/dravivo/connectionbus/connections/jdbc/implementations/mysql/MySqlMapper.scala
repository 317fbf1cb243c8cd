/*
 * Translates generic column types, error states and size limits into MySQL terms. Column
 * definitions go through two overloads: the Column one adds a length for NVARCHAR or precision and
 * scale for DECIMAL, then defers to the Int one, which maps a java.sql.Types code to a MySQL type
 * name or throws. Error handling rests on SqlState pairs, a regex that pulls uniq_-prefixed
 * constraint names out of messages, and the failed entry in a batch's update counts. Per-type
 * attribute size estimates sit alongside the row-size and column-count limits in the companion
 * object.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import java.sql.BatchUpdateException

import com.dravivo.connectionbus.connections.jdbc.ModificationTypes
import com.dravivo.connectionbus.connections.jdbc.implementations.mysql.MySqlMapper._
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.datastorage.model.MemberDataType

class MySqlMapper extends Mapper {
  /**
   * Captures the first quoted token starting with uniq_ from an error message, and (?s) lets .*
   * cross line breaks, so for "Duplicate entry 'a' for key 'uniq_mail'" group 1 is uniq_mail.
   */
  private val ucNamePattern = "(?s).*'[^']*?(uniq_[^']+)'.*"

  override def getSqlColumnDefinition(column: Column): String = {
    column.getType match {
      case java.sql.Types.NVARCHAR =>
        // MySQL supports varchar column with max 65535 bytes
        // One utf8 char can occupy up to 3 bytes: 21844 * 3 = 65532
        if (column.getLength > 0 && column.getLength <= MaxUtf8VarcharLength)
          getSqlColumnDefinition(java.sql.Types.NVARCHAR) + "(" + column.getLength + ")"
        else
          // Lengths of 0 or less, or above 21844, fall back to unlimited text: length 300 gives
          // NVARCHAR(300), while 30000 gives LONGTEXT CHARSET utf8.
          getSqlColumnDefinition(java.sql.Types.LONGNVARCHAR)

      case java.sql.Types.DECIMAL =>
        getSqlColumnDefinition(column.getType) + "(" + column.getPrecision + ", " + column.getScale + ")"

      case _ =>
        getSqlColumnDefinition(column.getType)
  }
  }

  
   override def getSqlColumnDefinition(sqlType: Int): String = {
    sqlType match {
      case java.sql.Types.BIT | java.sql.Types.BOOLEAN =>
        "BOOL"
      case java.sql.Types.INTEGER =>
        "INT"
      case java.sql.Types.SMALLINT =>
        "SMALLINT"
      case java.sql.Types.BIGINT =>
        "BIGINT"
      case java.sql.Types.DECIMAL =>
        "DECIMAL"
      case java.sql.Types.FLOAT | java.sql.Types.REAL =>
        "FLOAT"
      case java.sql.Types.DOUBLE =>
        "DOUBLE"
      case java.sql.Types.NVARCHAR | java.sql.Types.VARCHAR =>
        "NVARCHAR"
      case java.sql.Types.LONGNVARCHAR  | java.sql.Types.LONGVARCHAR =>
        "LONGTEXT CHARSET utf8" // unlimited
      case java.sql.Types.TIMESTAMP =>
        "DATETIME"
      case java.sql.Types.VARBINARY | java.sql.Types.LONGVARBINARY | java.sql.Types.BINARY =>
        "LONGBLOB"
      case _ =>
        throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
    }
  }

  override def getMaxDatabaseObjectNameLength: Int = MaxDatabaseObjectNameLength

  override def connectionErrorState = new SqlState(-1, "08")

  override def connectionTimeoutState: SqlState = null

  override def dataStoreNotExistState = new SqlState(notExistErrorCode, "42000")

  override def uniqueConstraintViolationState = new SqlState(uniqueConstraintViolationErrorCode, "23000")

  override def serializationFailureState = List(new SqlState(1213, "40001"))

  override def getMinimumMajorVersion(): Int = minimalMajorVersion

  override def getMinimumMinorVersion(): Int = minimalMinorVersion

  override def uniqueConstraintNamePattern: Option[String] = Some(ucNamePattern)

  /**
   * When no update count is -3, indexWhere yields -1, which is still returned wrapped in Some.
   */
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = {
    // In case of MySQL we have to check at which index the update count equals Statement.EXECUTE_FAILED (-3)
    Some(e.getUpdateCounts.indexWhere(i => i == -3))
  }

  /**
   * Returns true for inserts only.
   */
  override def shouldFallbackToPerRowExecution(modificationType: ModificationTypes.ModificationType): Boolean = {
    modificationType == ModificationTypes.Insert
  }

  override def getMaxStringColumnLength: Int = MaxUtf8VarcharLength

  override def maxAttributeSize: Option[Int] = Some(MaxAttributeSize)

  override def maxAttributeCount: Option[Int] = Some(MaxAttributeCount)

  override def calculateAttributeSize(dataType: MemberDataType): Int = dataType match {
    case _: MemberDataType.Autonumber => 8
    case MemberDataType.Binary => 12
    case _: MemberDataType.Boolean => 1
    // Example: values "ON" and "OFF" give 3 * 3 + 2 = 11 bytes.
    case enum: MemberDataType.Enum =>
      // longest value at 3 bytes per utf8 char, plus 2 bytes for the varchar length
      enum.values.map(_.length()).max * 3 + 2
    case _: MemberDataType.DateTime => 8
    case _: MemberDataType.Decimal => 17
    case _: MemberDataType.Float => 8
    case _: MemberDataType.Integer => 4
    case _: MemberDataType.Long => 8
    // A length of 100 gives 100 * 3 + 2 = 302 bytes, and without a length the type counts as 12
    // bytes, the same as Binary.
    case s: MemberDataType.String =>
      // no length -> unlimited
      s.length.map(l => l * 3 + 2).getOrElse(12)
  }
}

object MySqlMapper {

  private val MaxDatabaseObjectNameLength = 64
  /**
   * Also returned by getMaxStringColumnLength, and 21844 * 3 = 65532 stays under the 65535-byte
   * varchar limit.
   */
  val MaxUtf8VarcharLength = 21844
  private val MaxAttributeSize = 65535
  private val MaxAttributeCount = 1017
  private val minimalMajorVersion = 5
  private val minimalMinorVersion = 5
  private val notExistErrorCode = 1049
  private val uniqueConstraintViolationErrorCode = 1062
}
