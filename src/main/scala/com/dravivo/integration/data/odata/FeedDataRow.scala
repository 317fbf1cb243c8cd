/*
 * Adapts one parsed feed entry to the connection bus's DataRow interface. Every value read goes
 * through one lazily built map from column name to Java value, filled by ParseFeedEntry against
 * the table's schema. Reads by index first look up the column's name in the schema. Columns
 * missing from the map and empty cells both read as null.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.{DataRow, DataTable, DataTableSchema}
import com.dravivo.integration.data.odata.reader.FeedEntry
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess

/**
 * One entry of a feed as a row of its table. The cells are parsed from the entry once, on first
 * read; an empty cell reads as null. Remote data carries no access rules: every column is readable.
 */
final case class FeedDataRow(table: FeedDataTable, entry: FeedEntry) extends DataRow {

  /**
   * The entry is parsed at most once per row, and only when a cell is first read. An empty cell
   * (None) becomes null through orNull.
   */
  private lazy val cells: Map[String, AnyRef] =
    ParseFeedEntry(entry, table.schema).map { case (name, value) => name -> value.map(_.asJava).orNull }.toMap

  private def cell(columnName: String): AnyRef = cells.getOrElse(columnName, null)

  override def apply(columnIndex: Int): AnyRef = cell(table.schema.getColumnSchema(columnIndex).name)

  override def apply(columnName: String): AnyRef = cell(columnName)

  override def entityName: String = table.schema.name

  override def getSchema(): DataTableSchema = table.schema

  override def getDataTable(): DataTable = table

  override def getMetaObjectAccessList: Option[Seq[IMetaObjectAccess]] = None

  override def getColumnIndex(columnName: String): Int = table.schema.getColumnIndex(columnName)

  override def hasColumn(columnName: String): Boolean = table.schema.hasColumn(columnName)

  override def hasReadAccess(columnIndex: Int): Boolean = true

  /**
   * Every column is read-only, while read access is granted to all.
   */
  override def hasWriteAccess(columnIndex: Int): Boolean = false

  /**
   * The type argument is erased, so this cast is unchecked, and a type mismatch appears only where
   * the caller uses the value.
   */
  override def getValue[A](context: IContext, dataColumnSchema: IDataColumnSchema): A =
    cell(dataColumnSchema.getName).asInstanceOf[A]

  override def getValue[A](context: IContext, columnName: String): A = cell(columnName).asInstanceOf[A]

  override def getValue[A](context: IContext, columnIndex: Int): A = apply(columnIndex).asInstanceOf[A]

  /**
   * Reads the primary key column's cell. A schema without a primary key gives null.
   */
  override def getPrimaryKeyValue[A]: A = table.schema.primaryKey.map(column => cell(column.getName)).orNull.asInstanceOf[A]

  override def getSpecificTableName(): String = entityName

  override def isAggregateRow(): Boolean = false
}
