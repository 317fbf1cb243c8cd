/*
 * Yields the DDL that adds a Dravivo version column to the version table, taking both names from
 * MappingConstants. Nothing runs here: the column is handed to the DdlRenderer, and its commands
 * are returned for the caller to run.
 */
package com.dravivo.connectionbus.modelsynchronization.migration.preanalysis

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.{Column, Table}
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer

object AddDravivoVersionColumnToSystemVersion {

  def commands(mc: MappingConstants, ddlRenderer: DdlRenderer): Seq[SQLCommand] = {
    val versionTable: Table = new Table(mc.getVersion)
    val dravivoVersionColumnName: String = mc.getVersionDravivoVersion
    // Same type code and 255 width as the association's index-name column.
    val dravivoVersion: Column = new Column(versionTable, dravivoVersionColumnName, -9, 255, 0, 0, null, false, false)
    ddlRenderer.addColumn(dravivoVersion)
  }

}
