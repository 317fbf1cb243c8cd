/*
 * Describes the schema of two DB2 system tables for time zone data, one holding a default offset
 * per zone name and one holding offset transitions per name and time range. Each table is a
 * singleton object whose nested column objects are registered with addColumn and then combined
 * into a primary key. A version column is defined separately as a function from any table, so it
 * is not tied to either table here.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.db2.timezones

import com.dravivo.connectionbus.interfaces.core
import com.dravivo.connectionbus.mapping
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation._

object TableDefinitions {

  import core.meta.IMetaPrimitive.{PrimitiveType => MendixPrimitiveType}
  import mapping.Mapper

  // Lets primitive types be passed where a SQL column type is expected
  implicit val convertToSqlType = (t: MendixPrimitiveType) => Mapper.getSqlColumnType(t)

  val TzDatabaseVersionColumnName = "TZDATABASEVERSION"
  val TzDatabaseVersionColumnLength = 10
  /**
   * Builds a fresh 10-character string column named TZDATABASEVERSION for whichever table is
   * passed in; unlike the nested columns below, its default argument is null rather than an empty
   * string.
   */
  object TzDatabaseVersionColumn extends (Table => Column) {
    override def apply(a: Table): Column = new Column(
      a,
      TzDatabaseVersionColumnName,
      MendixPrimitiveType.String,
      TzDatabaseVersionColumnLength,
      0,
      0,
      null,
      false,
      false)
  }

  val DefaultOffsetsTableName = "MENDIXSYSTEM$TZDEFAULTOFFSETS"
  val DefaultOffsetsNameColumnName = "NAME"
  val DefaultOffsetsDefaultOffsetColumnName = "DEFAULT_OFFSET_SECONDS"
  val NameColumnLength = 50
  object TimeZonesTable extends Table(DefaultOffsetsTableName) {

    object Name extends Column(TimeZonesTable, DefaultOffsetsNameColumnName, MendixPrimitiveType.String, NameColumnLength, 0, 0, "", false, true)
    object DefaultOffset extends Column(TimeZonesTable, DefaultOffsetsDefaultOffsetColumnName, MendixPrimitiveType.Integer, 0, 0, 0, "", false, true)

    addColumn(Name)
    addColumn(DefaultOffset)
    /**
     * Both columns form the key, so two rows with the same name but different offsets are distinct
     * rows.
     */
    val pk = new PrimaryKey().addColumn(Name).addColumn(DefaultOffset)
    setPrimaryKey(pk)
  }

  val TransitionsTableName = "MENDIXSYSTEM$TZTRANSITIONS"
  val TransitionsNameColumnName = "NAME"
  val TransitionsTransitionStartColumnName = "TRANSITION_START"
  val TransitionsTransitionEndColumnName = "TRANSITION_END"
  val TransitionsOffsetColumnName = "OFFSET_SECONDS"
  object TransitionsTable extends Table(TransitionsTableName) {

    object Name extends Column(TransitionsTable, TransitionsNameColumnName, MendixPrimitiveType.String, NameColumnLength, 0, 0, "", false, true)
    object TransitionStart extends Column(TransitionsTable, TransitionsTransitionStartColumnName, MendixPrimitiveType.DateTime, 0, 0, 0, "", false, true)
    object TransitionEnd extends Column(TransitionsTable, TransitionsTransitionEndColumnName, MendixPrimitiveType.DateTime, 0, 0, 0, "", false, true)
    object Offset extends Column(TransitionsTable, TransitionsOffsetColumnName, MendixPrimitiveType.Integer, 0, 0, 0, "", false, true)

    addColumn(Name)
    addColumn(TransitionStart)
    addColumn(TransitionEnd)
    addColumn(Offset)
    /**
     * Offset is left out of the key, so each name and start/end pair identifies exactly one offset
     * row.
     */
    val pk = new PrimaryKey().addColumn(Name).addColumn(TransitionStart).addColumn(TransitionEnd)
    setPrimaryKey(pk)
  }
}
