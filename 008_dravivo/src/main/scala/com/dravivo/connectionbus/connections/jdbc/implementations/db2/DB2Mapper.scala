package com.dravivo.connectionbus.connections.jdbc.implementations.db2

import java.sql.{BatchUpdateException, SQLException, Types}
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator
import com.dravivo.connectionbus.connections.jdbc.implementations.db2.DB2Mapper._
import com.dravivo.connectionbus.mapping.{Mapper, SqlState}
import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import scala.util.matching.Regex
import scala.util.Using

/**
 * DB2 dialect of Mapper: turns model columns into DB2 DDL types and reads DB2 error details,
 * querying the catalog through the configurator's data source.
 */
class DB2Mapper(configurator: JdbcDataStoreConfigurator) extends Mapper {
  /**
   * With getMinimumMinorVersion this gives a minimum of 11.1.
   */
  val getMinimumMajorVersion: Int = 11

  val getMinimumMinorVersion: Int = 1

  override def getMaxStringColumnLength: Int = MaxVarcharLength

  /**
   * Return the SQL column type for the given column.
   *
   * @param column
   * @return The SQL type (VARCHAR, INTEGER, etc.)
   */
  override def getSqlColumnDefinition(column: Column): String = {
    column.getType match {
      // Longer than MaxVarcharLength => NCLOB
      case Types.NVARCHAR  if (column.getLength > 0 && column.getLength <= MaxVarcharLength) =>
        s"${getSqlColumnDefinition(Types.NVARCHAR)}(${column.getLength})"
      case Types.NVARCHAR => getSqlColumnDefinition(Types.LONGNVARCHAR)
      // Precision and scale are always emitted, e.g. 28 and 8 give DECIMAL(28, 8).
      case Types.DECIMAL => s"${getSqlColumnDefinition(Types.DECIMAL)}(${column.getPrecision}, ${column.getScale})"
      // Other types get no size suffix; unmapped types throw from the type-code overload.
      case t => getSqlColumnDefinition(t)
    }
  }

  def getSqlColumnDefinition(sqlType: Int): String = sqlType match {
    // From JDBC type (http://docs.oracle.com/javase/1.4.2/docs/guide/jdbc/getstart/mapping.html),
    // to IBM DB2 Version 9.5 for Linux, UNIX, and Windows / Programming overview / Supported data types
    // (http://publib.boulder.ibm.com/infocenter/dzichelp/v2r2/index.jsp?topic=/com.ibm.db2.luw.apdv.java.doc/src/tpc/imjcc_r0052342.html)
    case Types.BIT => "SMALLINT"
    case Types.BIGINT => "BIGINT"

    // MF: DB2 differentiates between binary and string data types.
    // Therefore replace binary and other object types which are not object string
    // with BLOB - binary large object (http://publib.boulder.ibm.com/infocenter/db2luw/v9r5/index.jsp?topic=/com.ibm.db2.luw.apdv.java.doc/src/tpc/imjcc_r0052342.html)
    case Types.LONGVARBINARY => "BLOB"
    case Types.VARBINARY => "BLOB"
    case Types.BINARY => "BLOB"
    case Types.BOOLEAN => "SMALLINT"

    // The VARCHAR types are mapped to NVARCHAR/NCLOB.
    case Types.NVARCHAR => "NVARCHAR"
    case Types.VARCHAR => "NVARCHAR"
    case Types.LONGNVARCHAR => "NCLOB"
    case Types.LONGVARCHAR => "NCLOB"

    // FLOAT is double precision in JDBC, so it maps to DOUBLE; only REAL is single precision.
    case Types.FLOAT => "DOUBLE"
    case Types.REAL => "REAL"
    case Types.DOUBLE => "DOUBLE"
    case Types.DECIMAL => "DECIMAL"

    case Types.INTEGER => "INTEGER"
    case Types.SMALLINT => "SMALLINT"
    case Types.TIMESTAMP => "TIMESTAMP"

    // Any unlisted type code, including DATE and CHAR, is rejected here.
    case _ => throw new ConnectionBusRuntimeException(s"SQL type '$sqlType' isn't valid.")
  }

  def getMaxDatabaseObjectNameLength: Int = MaxDatabaseObjectNameLength

  override def getDatabaseName(modelName: String, maxNameLength: Int, attempt: Int): String = {
    // DB2 folds unquoted identifiers to upper case, so generated names and the prefixes and suffix
    // below are upper-cased too.
    super.getDatabaseName(modelName, maxNameLength, attempt).toUpperCase
  }

  override def getPkIndexPrefix: String = super.getPkIndexPrefix.toUpperCase

  override def getIndexPrefix: String = super.getIndexPrefix.toUpperCase

  override def getUniqueConstraintPrefix: String = super.getUniqueConstraintPrefix.toUpperCase

  override def getSequenceSuffix: String = super.getSequenceSuffix.toUpperCase

  /**
   * Shares error code -4499 with dataStoreNotExistState; only the SQL state, 08001 here and 08004
   * there, tells them apart.
   */
  def connectionErrorState: SqlState = SqlState(ConnectionErrorCode, "08001")

  /**
   * No timeout state exists for DB2; callers get null, not an SqlState.
   */
  def connectionTimeoutState: SqlState = null

  def dataStoreNotExistState: SqlState = SqlState(ConnectionErrorCode, "08004")

  override def uniqueConstraintViolationState: SqlState = SqlState(UniqueConstraintViolationErrorCode, "23505")

  override def serializationFailureState: List[SqlState] = List(SqlState(-911, "40001"))

  /** DB2 seems to make the unique index name type dependent like `SQL0803N  One or more values in the INSERT statement,
   * UPDATE statement, or foreign key update caused by a DELETE statement are not valid because the primary key, unique
   * constraint or unique index identified by "2" constrains table "SCHEMA.TABLE" from having duplicate values for the
   * index key.```
   * Therefore not using this for now. The index id can be matched against SYSCAT.INDEXES, or it might be parsed from
   * the .*#(\d+).* group of the following error
   * SQL state [null]; error code [-1]; [IBM][JCC][10611][10404] An attempt was made to use an object in a unit of work, but the object was not created in this unit of work. ERRORCODE=-4474, SQLSTATE=null
   */
  override def uniqueConstraintNamePattern: Option[String] = None

  override def sqlState(exc: SQLException): String = {
    /** Because of usage of routines to handle merges (``<model>.MERGE_<entity>``), the ``BatchUpdateException``s are re-thrown
     * and wrapped inside an ``SQLException``, which is why we need to check the next exception.
     *
     * In this case the original ``SQLException`` is in the form:
     * ```SQL state [null]; error code [-1]; DB2 SQL error: SQLCODE: -7008, SQLSTATE: 55030, SQLERRMC: TS_BSCHEMA.ADDRESS;00000000000000F8;793703465045
     */
    val nextExc = exc.getNextException
    // Only one level of getNextException is followed; errorCode must read the same exception so
    // state and code stay paired.
    if (Option(nextExc).isDefined) nextExc.getSQLState else exc.getSQLState
  }

  override def errorCode(exc: SQLException): Int = {
    val nextExc = exc.getNextException
    if (Option(nextExc).isDefined) nextExc.getErrorCode else exc.getErrorCode
  }

  override def parseUniqueConstraintNameFromError(message: String) : Option[String] = {
    /** Extracts the unique index id and table name from the following error format:
     * ```java.sql.SQLIntegrityConstraintViolationException Cannot execute batch: UNIQUEVIOLATION: SQL state [null]; error code [-803]; DB2 SQL error: SQLCODE: -803, SQLSTATE: 23505, SQLERRMC: 3;TEST.CUSTOMERS, DRIVER=4.30.83
     */
    message match {
      case UcExceptionPattern(index, tableName) => getUniqueConstraintName(tableName, index)
      case _ => None
    }
  }

  private def getUniqueConstraintName(tableName: String, index: String): Option[String] = {
    // index only consists of digits (see UcExceptionPattern)
    val query = s"SELECT INDNAME FROM SYSCAT.INDEXES WHERE TABSCHEMA = ? AND TABNAME = ? AND IID = $index";
    // A fresh connection is borrowed per lookup; Using closes result set, statement and connection
    // in reverse order, even when the query throws.
    Using.resource(configurator.getDataSource.getConnection) { c =>
      Using.resource(c.prepareStatement(query)) { st =>
        // The schema comes from the configurator, not the message; only the table name is parsed
        // from the error.
        st.setString(1, configurator.getSchemaPattern)
        st.setString(2, tableName)
        Using.resource(st.executeQuery()) { rs =>
          // No matching index gives None; a null INDNAME also becomes None.
          if (rs.next()) Option(rs.getString(1)) else None
        }
      }
    }
  }

  override def getRowIndexOfViolatingObject(e: BatchUpdateException): Option[Int] = {
    /** Extracts the row index of the object causing the constraint violation in the batch from the following error format:
     * ```com.dravivo.connectionbus.data.DatabaseObjectHandlingException: Unable to import a batch into entity 'TEST.Customer' (batch size: 2). The error was: Cannot execute batch: UNIQUEVIOLATION: SQL state [null]; error code [-803]; DB2 SQL error: SQLCODE: -803, SQLSTATE: 23505, SQLERRMC: 3;TEST.CUSTOMERS, DRIVER=4.30.83
     * Caused by: java.sql.SQLIntegrityConstraintViolationException: Cannot execute batch: UNIQUEVIOLATION: SQL state [null]; error code [-803]; DB2 SQL error: SQLCODE: -803, SQLSTATE: 23505, SQLERRMC: 3;TEST.CUSTOMERS, DRIVER=4.30.83
     * at com.zaxxer.hikari.pool.ProxyStatement$$anonfun$executeBatch$1.apply(ProxyStatement.scala:113)
     * at com.zaxxer.hikari.pool.ProxyStatement$$anonfun$executeBatch$1.apply(ProxyStatement.scala:113)
     * ...
     * Caused by: com.ibm.db2.jcc.am.BatchUpdateException: Cannot execute batch: UNIQUEVIOLATION: SQL state [null]; error code [-803]; DB2 SQL error: SQLCODE: -803, SQLSTATE: 23505, SQLERRMC: 3;TEST.CUSTOMERS, DRIVER=4.30.83
     * at com.ibm.db2.jcc.am.c3.a(c3.java:668)
     * ...
     * Caused by: com.ibm.db2.jcc.am.SqlIntegrityConstraintViolationException: DB2 SQL error: SQLCODE: -803, SQLSTATE: 23505, SQLERRMC: 3;TEST.CUSTOMERS, DRIVER=4.30.83
     * at com.ibm.db2.jcc.am.c3.a(c3.java:449)
     * ...
     */
    val message: String = e.getNextException.getMessage
    message match {
      // The number after '#' is 1-based, so "#3" becomes row index 2; digits beyond Int range make
      // toInt throw NumberFormatException.
      case UcViolationExceptionIdPattern(rowIndex) => Some(rowIndex.toInt - 1)
      case _ => None
    }
  }
}

object DB2Mapper {

  val MaxVarcharLength: Int = 8168
  private val MaxDatabaseObjectNameLength = 128

  // Error code used for connection errors
  private val ConnectionErrorCode = -4499
  private val UniqueConstraintViolationErrorCode = -803
  /**
   * Scala extractors must match the whole message, hence the leading and trailing .*.
   * "SQLERRMC=3;TEST.CUSTOMERS, DRIVER" yields index 3 and table CUSTOMERS; the schema part is
   * dropped.
   */
  private val UcExceptionPattern: Regex = """.*SQLERRMC(?:=|: )(\d+);\S+\.(\S+),.*""".r
  /**
   * The greedy leading .* makes this capture the digits after the last '#' that is followed by a
   * digit.
   */
  private[db2] val UcViolationExceptionIdPattern: Regex = """.*#(\d+).*""".r
}
