/*
 * Turns one column of the current result-set row into a plain value chosen by the field's
 * primitive type, and hands any other type to the mapper.
 */
package com.dravivo.connectionbus.connections.jdbc.executionmanagement

import java.sql.ResultSet
import java.util.{Calendar, Date}

import com.dravivo.connectionbus.connections.jdbc.JdbcDatabaseFieldInputStream
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive
import com.dravivo.connectionbus.mapping.Mapper

class ResultSetToDataTableConverter(mapper: Mapper) {

  import IMetaPrimitive.PrimitiveType

  /**
   * The index is zero-based, so each getter adds one because JDBC columns start at 1: index 0
   * reads column 1.
   */
  def getResultSetValue(resultSet: ResultSet, calendar: Calendar, index: Int, primitiveType: PrimitiveType,
                        connectionCloser: ConnectionCloser): Any = {
    val result = primitiveType match {
      case PrimitiveType.Binary =>
        // The stream still reads from the open connection, so the connection is not closed here.
        val inputStream = resultSet.getBinaryStream(index + 1)
        // Only close the connection when the stream is garbage collected.
        JdbcDatabaseFieldInputStream.closeOnGC(inputStream, () => connectionCloser.closeConnection())
      case PrimitiveType.Boolean => resultSet.getBoolean(index + 1)
      case PrimitiveType.DateTime =>
        val timeStamp = resultSet.getTimestamp(index + 1, calendar)
        // A null timestamp stays null; otherwise its milliseconds become a date.
        if (timeStamp ne null) new Date(timeStamp.getTime) else null
      case PrimitiveType.Enum | PrimitiveType.HashString | PrimitiveType.String => resultSet.getString(index + 1)
      case PrimitiveType.Integer => resultSet.getInt(index + 1)
      case PrimitiveType.Long | PrimitiveType.AutoNumber => resultSet.getLong(index + 1)
      case PrimitiveType.Float | PrimitiveType.Currency => resultSet.getDouble(index + 1)
      case PrimitiveType.Decimal => resultSet.getBigDecimal(index + 1)
      case _ => mapper.getObjectOfUnknownType(resultSet, index + 1)
    }
    // This must come right after the getter: primitive getters return 0 or false for SQL NULL, and
    // only this check turns those into null.
    if (resultSet.wasNull()) null else result
  }

}
