package com.dravivo.datastorage.query.mapping

/**
 * Maps the names of entities and members of the domain to the names of tables and columns.
 */
trait DatabaseNameMapper {
  /** The table name of an entity. */
  def getTableName(name: String): String

  /** The column name of a member of an entity, qualified by the alias of the table when given. */
  def getColumnName(tableName: String, memberName: String, alias: Option[String]): String
}
