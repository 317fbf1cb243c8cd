/*
 * Maps model columns and member data types to JDBC type codes and SQL column definition text for
 * one database. Implementations supply the base type name per JDBC code, the maximum string column
 * length and all column naming methods. This trait adds the length, precision or long-text suffix
 * and picks the JDBC code for each supported data type. Any other data type is rejected with an
 * exception.
 */
package com.dravivo.connectionbus.mapping

import java.sql.Types
import java.util.UUID

import com.dravivo.connectionbus.ConnectionBusRuntimeException
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.DatabasePrimitiveType
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.MemberDataType.{String => _, _}
import com.dravivo.datastorage.model.Model

trait ColumnMapper {

  protected def getParentColumnName(association: Model.ModelAssociationType): String
  protected def getChildColumnName(association: Model.ModelAssociationType): String

  protected def getColumnName(attribute: Model.ModelAttributeType): String
  protected def getColumnName(association: Model.ModelAssociationType): String
  protected def getColumnName(objectId: UUID, objectName: String, attributeName: String): String

  protected def getOrCreateColumnName(metaObjectId: UUID, metaObjectName: String, attributeName: String): String
  protected def getOrCreateSystemTableColumnName(systemTableName: String, systemTableColumnName: String): String
  protected def getModelColumnName(tableName: String, columnName: String): String

  /**
   * Hook for the suffix after long (N)VARCHAR types; it is empty unless an implementation
   * overrides it.
   */
  protected def getLongVarcharColumnDefinitionExt(column: Column): String = ""
  def getSqlColumnDefinition(sqlType: Int): String
  def getMaxStringColumnLength: Int
  

  /**
  * Returns the SQL column definition as String.
  */
  def getSqlColumnDefinition(column: Column): String = {
    // Only VARCHAR, NVARCHAR, LONG(N)VARCHAR and DECIMAL get a suffix; every other type uses the
    // bare base definition.
    var columnDefinitionExt = ""
    column.getType match {
      case Types.VARCHAR | Types.NVARCHAR =>
        columnDefinitionExt = "(" + column.getLength + ")"
      case Types.LONGVARCHAR | Types.LONGNVARCHAR =>
        columnDefinitionExt = getLongVarcharColumnDefinitionExt(column)
      case Types.DECIMAL =>
        // Example: precision 18 and scale 4 append "(18, 4)" to the base DECIMAL definition.
        columnDefinitionExt = "(" + column.getPrecision + ", " + column.getScale + ")"
      case _ =>
    }

    getSqlColumnDefinition(column.getType) + columnDefinitionExt
  }

  /**
  * Retrieves the SQL type for a Dravivo datatype
  */
  final def getSQLColumnType(dataType: MemberDataType): Int = dataType match {
    case _: Autonumber | _: Long       => Types.BIGINT
    case Binary                        => Types.LONGVARBINARY
    case _: Boolean                    => Types.BOOLEAN
    case _: DateTime                   => Types.TIMESTAMP
    case _: Decimal                    => Types.DECIMAL
    // The wildcard import hides MemberDataType.String so it doesn't shadow Scala's String, which
    // is why the name is qualified here.
    case _: Enum | _: MemberDataType.String => 
      DatabasePrimitiveType.extract(dataType) match {
        case (_, length, _) =>
          // Only a length from 1 up to getMaxStringColumnLength gives a bounded NVARCHAR; zero,
          // negative or larger lengths become LONGNVARCHAR. For example, with a maximum of 4000, a
          // length of 255 maps to NVARCHAR and 5000 maps to LONGNVARCHAR.
          if (length > 0 && length <= getMaxStringColumnLength) Types.NVARCHAR
          else Types.LONGNVARCHAR
      }
    case _: Float                      => Types.DOUBLE
    case _: Integer                    => Types.INTEGER
    case _                             => throw new ConnectionBusRuntimeException(s"Attribute type '$dataType' isn't supported by the connection bus.")
  }

}
