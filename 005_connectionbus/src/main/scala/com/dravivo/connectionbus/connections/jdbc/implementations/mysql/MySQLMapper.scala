/*
 * Maps column metadata to MySQL column type text and supplies MySQL limits, error states and
 * minimum version. The column-based overload handles lengths, precision and scale, then falls back
 * to the type-code overload for the base type name. Any type code outside the listed ones raises
 * an exception rather than producing a definition.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.mysql

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.mapping.{Mapper, SQLState}
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column

/**
  * For mapping of meta data to MySQL data types.
  *
  * For information on the data types, see: http://dev.mysql.com/doc/refman/5.6/en/data-types.html.
  */
class MySQLMapper extends Mapper {

  /**
   * Returned by getMaxDatabaseObjectNameLength as the name length limit.
   */
  private val MaxDatabaseObjectNameLength: Int = 64

  /* Longest length for which an NVARCHAR column is created.
   * Longtext is for unicode strings that are longer then MaxUtf8VarcharLength. */
  private val MaxUtf8VarcharLength: Int = 21844

  override def getSQLColumnDefinition(column: Column): String = column.getType match {
    // A length of 100 gives "NVARCHAR(100)"; a length of 0, a negative length or one above the
    // limit falls through to the next case.
    case java.sql.Types.NVARCHAR if column.getLength > 0 && column.getLength <= MaxUtf8VarcharLength => getSQLColumnDefinition(java.sql.Types.NVARCHAR) + s"(${column.getLength})"
    // Unbounded or overlong text becomes "LONGTEXT CHARSET utf8".
    case java.sql.Types.NVARCHAR => getSQLColumnDefinition(java.sql.Types.LONGNVARCHAR)
    // Precision 10 and scale 2 give "DECIMAL(10, 2)".
    case java.sql.Types.DECIMAL => getSQLColumnDefinition(java.sql.Types.DECIMAL) + s"(${column.getPrecision}, ${column.getScale})"
    case _ => getSQLColumnDefinition(column.getType)
  }

  override def getSQLColumnDefinition(sqlType: Int): String = sqlType match {
    // VARCHAR is also created as NVARCHAR, without a length at this level.
    case java.sql.Types.NVARCHAR | java.sql.Types.VARCHAR => "NVARCHAR"
    case java.sql.Types.LONGVARCHAR | java.sql.Types.LONGNVARCHAR => "LONGTEXT CHARSET utf8"
    case java.sql.Types.BOOLEAN | java.sql.Types.BIT => "BOOL"
    case java.sql.Types.BINARY | java.sql.Types.VARBINARY | java.sql.Types.LONGVARBINARY => "LONGBLOB"
    case java.sql.Types.BIGINT => "BIGINT"
    case java.sql.Types.INTEGER => "INT"
    case java.sql.Types.SMALLINT => "SMALLINT"
    case java.sql.Types.DECIMAL => "DECIMAL"
    case java.sql.Types.FLOAT | java.sql.Types.REAL => "FLOAT"
    case java.sql.Types.DOUBLE => "DOUBLE"
    case java.sql.Types.TIMESTAMP => "DATETIME"

    // The exception message includes the numeric type code that had no mapping.
    case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
  }

  override def getMaxDatabaseObjectNameLength(): Int = MaxDatabaseObjectNameLength

  override def getConnectionErrorState(): SQLState = new SQLState(-1, "08")

  /**
   * No timeout state is given, so callers receive null.
   */
  override def getConnectionTimeoutState(): SQLState = null

  override def getDataStoreNotExistState() = new SQLState(1049, "42000")

  /**
   * Together with the minor version, sets 5.5 as the minimum.
   */
  override def getMinimumMajorVersion(): Int = 5

  override def getMinimumMinorVersion(): Int = 5

}
