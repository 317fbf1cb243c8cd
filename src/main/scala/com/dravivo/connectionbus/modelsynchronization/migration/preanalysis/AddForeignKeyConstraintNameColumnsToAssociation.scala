package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis

import java.sql.Types

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.SystemTablesDefinitions.ObjectNameLength
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

/**
 * Pre-analysis migration (version 4.2.0) that adds the columns holding the names of the parent and
 * child foreign key constraints to the association system table. Both are optional text columns,
 * like the index name columns of that table.
 */
object AddForeignKeyConstraintNameColumnsToAssociation {

  def commands(mc: MappingConstants, ddlRenderer: DdlRenderer): Seq[SQLCommand] = {
    val associationTable: Table = new Table(mc.getAssociation)
    def column(name: String) = new Column(associationTable, name, Types.NVARCHAR, ObjectNameLength, 0, 0, null, false, false)
    ddlRenderer.addColumn(column(mc.getAssociationParentFkcName)) ++
      ddlRenderer.addColumn(column(mc.getAssociationChildFkcName))
  }
}
