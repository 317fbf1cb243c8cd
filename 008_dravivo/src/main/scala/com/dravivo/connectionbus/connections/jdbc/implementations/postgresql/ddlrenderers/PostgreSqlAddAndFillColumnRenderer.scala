/*
 * Adds a non-auto-number column to an existing PostgreSQL table, filling existing rows through a
 * temporary DEFAULT clause and then dropping that default; auto-number columns fall back to the
 * inherited rendering.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql.ddlrenderers

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.AddAndFillColumnRenderer
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

trait PostgreSqlAddAndFillColumnRenderer extends AddAndFillColumnRenderer {
  engine: DdlRenderer =>

  override def addAndFillColumn(column: Column): Seq[SQLCommand] = {
    if (column.isAutoNumber) {
      super.addAndFillColumn(column)
    } else {
      def columnDef = columnDefinition(column)

      // No default renders nothing, leaving a plain column add.
      def defaultPart(defaultValue: Option[Any]) = defaultValue match {
        case Some(dv) => s""" DEFAULT ${oqlRenderer.getRenderedValue(dv)}"""
        case None => ""
      }

      val defaultValue = getDefaultValueAsJavaObject(column)
      val tableName = column.getTable.getTableName

      def addColumnCommand = newSQLCommand(sql"""ALTER TABLE `$tableName ADD ${columnDef}${defaultPart(defaultValue)}""")

      def dropDefaultCommand = newSQLCommand(sql"""ALTER TABLE `${tableName} ALTER `${column.getColumnName} DROP DEFAULT""")
      // Dropping the default right after the add means it only fills existing rows; with a default
      // two commands result, without one a single ADD.
      if (defaultValue.isDefined) {
        Seq(addColumnCommand, dropDefaultCommand)
      } else {
        Seq(addColumnCommand)
      }
    }
  }
}
