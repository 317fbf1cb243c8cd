/*
 * Adds an Oracle USING INDEX clause to primary-key constraint DDL. The inherited rendering writes
 * the constraint first. When the key has an index, an inline CREATE UNIQUE INDEX statement built
 * from it is appended, with the index, table and column names wrapped in the renderer's identifier
 * quotes.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle.ddlrenderers

import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Index, IndexColumn, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.{DDLRenderer, PrimaryKeyConstraintRenderer}

import scala.collection.JavaConverters._

class OraclePrimaryKeyConstraintRenderer(ddlRenderer: DDLRenderer) extends PrimaryKeyConstraintRenderer(ddlRenderer) {
  type StringBuilder = java.lang.StringBuilder

  override def render(builder: StringBuilder, table: Table): Unit = {
    super.render(builder, table)
    val index = table.getPrimaryKey.getIndex

    // With no index, the builder keeps only the constraint text written by the parent.
    if (index != null) {
      builder.append(s" USING INDEX (${createIndex(index)})")
    }
  }

  private def createIndex(index: Index): String = {
    def printColumn(indexColumn: IndexColumn) =
      s"${renderer.getIdentifierOpeningQuote}${indexColumn.getColumn.getColumnName}${renderer.getIdentifierClosingQuote}"

    s"CREATE UNIQUE INDEX ${renderer.getIdentifierOpeningQuote}${index.getName}${renderer.getIdentifierClosingQuote} ON ${renderer.getIdentifierOpeningQuote}${index.getTable.getTableName}${renderer.getIdentifierClosingQuote}" +
      index.getColumns.asScala.map(indexColumn => printColumn(indexColumn)).mkString(" (", ",", ")")
  }
}
