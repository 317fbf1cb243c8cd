/*
 * Adapts the generic mapping layer to Oracle. It reads Oracle and JDBC date and timestamp values
 * through the UTC calendar, upper-cases generated names, and turns JDBC type codes into Oracle
 * column definitions. It also supplies the Oracle error codes that mark connection,
 * unique-constraint and serialization failures, plus name limits, prefixes and the minimum server
 * version. Primary-key index names are looked up first by association id and are created only when
 * none is mapped.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import java.sql.Types._
import java.sql.{BatchUpdateException, ResultSet, Timestamp, Date => SQLDate}
import java.util.{Locale, UUID}

import oracle.sql.{DATE, TIMESTAMP}

object OracleMapper {

  val MAX_DATABASE_OBJECT_NAME_LENGTH: Int = 30

  val MAX_NVARCHAR2_LENGTH = 2000

  /**
   * (?s) lets the match span line breaks. The group captures a UNIQ_ name that follows a dot
   * inside parentheses, so "(APP.UNIQ_ORDER) violated" yields "UNIQ_ORDER".
   */
  private val ucNamePattern = "(?s).*[(][^.]+[.](UNIQ_[^)]+)[)].*"
}

class OracleMapper extends Mapper {

  import OracleMapper._

  /**
   * The driver may return either its own TIMESTAMP/DATE objects or java.sql ones. Both kinds are
   * re-read through the UTC calendar so the conversion matches. Any other value is returned as
   * read.
   */
  override def getObjectOfUnknownType(resultSet: ResultSet, columnIndex: Int): Object = resultSet.getObject(columnIndex) match {
    case _: TIMESTAMP | _: Timestamp =>
      resultSet.getTimestamp(columnIndex, getUtcCalendar)
    case _: DATE | _: SQLDate =>
      resultSet.getDate(columnIndex, getUtcCalendar)
    case v => v
  }

  /**
   * The English locale keeps upper-casing free of locale-specific letter rules.
   */
  override def getDatabaseName(modelName: String, maxNameLength: Int, attempt: Int): String = {
    super.getDatabaseName(modelName, maxNameLength, attempt).toUpperCase(Locale.ENGLISH)
  }

  /**
   * The TIMESTAMP case is fully qualified because oracle.sql.TIMESTAMP is imported under the same
   * name. Any type not listed, such as DATE, throws.
   */
  override def getSqlColumnDefinition(sqlType: Int): String = sqlType match {
    case NVARCHAR | VARCHAR => "nvarchar2"
    case LONGNVARCHAR | LONGVARCHAR => "nclob"
    case BOOLEAN | BIT => "number(1)"
    case DECIMAL => "number"
    case INTEGER => "number(10)"
    case SMALLINT => "number(5)"
    case BIGINT => "number(20)"
    case FLOAT | REAL => "binary_float"
    case LONGVARBINARY | VARBINARY | BINARY => "blob"
    case DOUBLE => "binary_double"
    case java.sql.Types.TIMESTAMP => "TIMESTAMP(3)"
    case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
  }

  override def getMaxDatabaseObjectNameLength: Int = MAX_DATABASE_OBJECT_NAME_LENGTH

  override def connectionErrorState: SqlState = SqlState(vendor = 17002, state = null)
  /**
   * Timeouts are matched with the same state as connection errors.
   */
  override def connectionTimeoutState: SqlState = connectionErrorState

  override def dataStoreNotExistState: SqlState = null

  override def uniqueConstraintViolationState: SqlState = SqlState(1, "23000")

  override def getMinimumMajorVersion: Int = 10
  override def getMinimumMinorVersion: Int = 2

  override def getUniqueConstraintPrefix: String = super.getUniqueConstraintPrefix.toUpperCase(Locale.ROOT)
  override def getIndexPrefix: String = "IDX_"
  override def getSequenceSuffix: String = "_MXSEQ"

  override def uniqueConstraintNamePattern: Option[String] = {
    Some(ucNamePattern)
  }

  /**
   * The length of the update counts is used as the zero-based index of the failing row. Three
   * counts point at row 3.
   */
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = {
    Some(e.getUpdateCounts.length)
  }

  // Oracle throws "ORA-08177: can't serialize access for this transaction" if mode = TRANSACTION_SERIALIZABLE
  // and commits have chronologically overlapping transactions.
  // Oracle throws "ORA-00060: deadlock detected while waiting for resource"
  // if two transactions deadlock each other.
  override def serializationFailureState: List[SqlState] = List(SqlState(vendor = 60, state = "61000"),
    SqlState(vendor = 8177, state = "72000"))

  override def hasExplicitPrimaryKeyIndex: Boolean = true

  /**
   * A name already mapped for the id-based key wins. Otherwise a name is derived from the
   * association name with the PKIDX_ prefix.
   */
  override def getOrCreatePkIndexName(associationId: UUID, associationName: String, parentName: String, childName: String): String = {
    val keyName = getIndexKey(associationId.toString, "pk", parentName, childName)
    val mappedIndexName = getRealIndexName(keyName)
    Option(mappedIndexName).getOrElse {
      val defaultIndexName = getIndexKey(associationName, "pk", parentName, childName)
      createIndexNameWithPrefix(keyName, defaultIndexName, getPkIndexPrefix, associationName)
    }
  }

  override def getPkIndexPrefix: String = "PKIDX_"
  override def getMaxStringColumnLength: Int = MAX_NVARCHAR2_LENGTH
}
