/*
 * Translates JDBC type codes into HSQLDB column definitions. It also supplies the HSQLDB error
 * codes, SQL states and limits that the shared Mapper contract asks for, such as name length,
 * string length, unique-constraint name extraction and the failing row of a batch.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.HsqldbMapper.{MAX_DATABASE_OBJECT_NAME_LENGTH, MaxVarcharLength, ucNamePattern}
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column

import java.sql.{BatchUpdateException, Types}

object HsqldbMapper {
  private val MAX_DATABASE_OBJECT_NAME_LENGTH = 128

  /**
   * Captures a double-quoted name starting with uniq_ anywhere in a message; for example, text
   * containing "uniq_person_email" yields uniq_person_email.
   */
  private val ucNamePattern = """.*"(uniq_[^"]+)".*"""

  /**
   * Maximum length for VARCHAR columns.
   */
  private val MaxVarcharLength = Integer.MAX_VALUE
}

class HsqldbMapper extends Mapper {

  override def getSqlColumnDefinition(sqlType: Int): String = sqlType match {
    // All four string types become case-insensitive VARCHAR_IGNORECASE. Types not listed, such as
    // DATE, reach the default case and throw.
    case (Types.VARCHAR | Types.LONGVARCHAR | Types.NVARCHAR | Types.LONGNVARCHAR) => "VARCHAR_IGNORECASE"
    case Types.BOOLEAN => "BOOLEAN"
    case Types.BIT => "BOOLEAN"
    case Types.BINARY => "BINARY"
    case Types.VARBINARY => "VARBINARY"
    case Types.LONGVARBINARY => "LONGVARBINARY"
    case Types.SMALLINT => "SMALLINT"
    case Types.INTEGER => "INT"
    case Types.BIGINT => "BIGINT"
    case Types.DECIMAL => "DECIMAL"
    case Types.DOUBLE => "DOUBLE"
    case Types.FLOAT => "FLOAT"
    case Types.REAL => "REAL"
    case Types.TIMESTAMP => "TIMESTAMP"
    case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
  }

  override def getMaxDatabaseObjectNameLength: Int = MAX_DATABASE_OBJECT_NAME_LENGTH

  override def connectionErrorState = new SqlState(-80, "08000")

  override def connectionTimeoutState = connectionErrorState

  override def dataStoreNotExistState = new SqlState(-465, "S1000")

  override def uniqueConstraintViolationState = new SqlState(-104, "23505")

  override def getUserFriendlyMessage(errorCode: Int, sqlState: String): Option[String] = {
    // Only error code -454 with state S1000 gets a message; every other pair returns None.
    if (sqlState == "S1000" && errorCode == -454)
      Some("You tried to upgrade an old HSQLDB database. However, the last time this project ran," +
        " the Dravivo Runtime did not stop normally." +
        " Start your project with the previous version of the Modeler and then shutdown the Dravivo Runtime properly.")
    else
      None
  }

  override def getMinimumMajorVersion: Int = 0

  override def getMinimumMinorVersion: Int = 0

  override def uniqueConstraintNamePattern: Option[String] = Some(ucNamePattern)

  /**
   * Example: if rows 0 and 1 succeed before row 2 fails, the counts array has length 2, which is
   * row 2's index.
   */
  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = {
    // the update counts cover the statements that ran before the failing one
    Some(e.getUpdateCounts.length)
  }

  override def serializationFailureState = List(new SqlState(-4861, "40001"))

  override def getMaxStringColumnLength: Int = MaxVarcharLength

  /**
   * A length of zero or less becomes (2147483647); length 50 gives (50).
   */
  override def getLongVarcharColumnDefinitionExt(column: Column) = "(" + (if (column.getLength > 0 ) column.getLength else Integer.MAX_VALUE) + ")"
}
